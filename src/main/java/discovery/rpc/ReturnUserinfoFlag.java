/*
 * Holds one boolean argument, wire id 1, together with a flag that records whether it was
 * explicitly set.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

public final class ReturnUserinfoFlag implements Serializable {
    public static final TField returnUserinfoField = new TField("returnUserinfo", TType.BOOL, (short) 1);
    /**
     * setFlags[0] becomes true only when the value constructor runs, so a default false can be
     * told apart from an explicit false.
     */
    public boolean[] setFlags = new boolean[1];
    public boolean returnUserinfo;

    public ReturnUserinfoFlag() {
    }

    public ReturnUserinfoFlag(boolean returnUserinfo) {
        this.returnUserinfo = returnUserinfo;
        this.setFlags[0] = true;
    }
}
