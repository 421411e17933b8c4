package discovery.rpc;

import java.io.Serializable;

import app.util.thrift.helpers.ThriftArgsWriter;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Result of registerCallback; success is field 0, a Listener struct.
 */
public final class RegisterCallbackResult implements Serializable {
    public static final TField SUCCESS_FIELD_DESC;
    public Listener success;

    static {
        SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);
    }

    public void write(TProtocol oprot) throws TException {
        ThriftArgsWriter.writeStructBegin("registerCallback_result", oprot);
        // A null Listener leaves out the field, so readers see an empty result instead of a
        // struct.
        if (success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            success.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
