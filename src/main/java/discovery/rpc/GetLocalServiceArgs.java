/*
 * Holds the sid string argument of a call, along with its field descriptor, id 1 of string type
 * 11.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

public final class GetLocalServiceArgs implements Serializable {
	public static final TField sidField;
	public String sid;
	
	public GetLocalServiceArgs() {
	}

	public GetLocalServiceArgs(String sid) {
		this.sid = sid;
	}

	static {
		sidField = new TField("sid", (byte) 11, (short) 1);
	}
}
