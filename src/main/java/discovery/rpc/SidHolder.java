/*
 * Holds a sid string described as field 1 of type 11 (string); unlike SidArgs, it offers only
 * constructors, no decoding.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

@SuppressWarnings("serial")
public final class SidHolder implements Serializable {

  public static final TField sidField = new TField("sid", (byte) 11, (short) 1);

  public String sid;

  public SidHolder() {
  }

  public SidHolder(final String sid) {
    this.sid = sid;
  }

}
