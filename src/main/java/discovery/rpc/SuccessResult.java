/*
 * Holds a DiscoveryResult as result field id 0, the slot Thrift uses for a method's return value.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

public final class SuccessResult implements Serializable {
    public static final TField successField = new TField("success", TType.STRUCT, (short) 0);
    public DiscoveryResult success;

    public SuccessResult() {
    }
}
