/*
 * Encodes the reply of a service registration: the returned Description as field id 0 or, when
 * success is null, an empty struct holding only the STOP marker.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;
import app.util.thrift.helpers.ThriftArgsWriter;

public final class RegisterServiceResult implements Serializable {
    public static final TField successField = new TField("success", TType.STRUCT, (short) 0);
    public Description success;

    public RegisterServiceResult() {
    }

    public void write(TProtocol oprot) throws TException {
        // The struct name is handed to a shared helper rather than opened directly with
        // writeStructBegin.
        ThriftArgsWriter.writeStructBegin("registerService_result", oprot);
        if (this.success != null) {
            oprot.writeFieldBegin(successField);
            this.success.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
