package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

/**
 * Result of refresh: a bool in field 0, the return-value slot. ServiceProcessor writes it when
 * __isset[0] is set.
 */
public final class RefreshResult implements Serializable {
    public static final TField SUCCESS_FIELD_DESC = new TField("success", TType.BOOL, (short) 0);
    public boolean success;
    public boolean[] __isset = new boolean[1];
}
