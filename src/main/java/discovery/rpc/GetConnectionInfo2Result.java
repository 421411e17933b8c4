/*
 * Writes the result struct of a getConnectionInfo2 reply, whose only field, success under id 0,
 * holds a ConnectionInfo that writes itself.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

import app.util.thrift.helpers.ThriftArgsWriter;

final public class GetConnectionInfo2Result implements Serializable {

    public static final TField SUCCESS_FIELD = new TField("success", (byte)12, (short)0);

    public ConnectionInfo success;

    public void write(TProtocol oprot) throws TException {
        ThriftArgsWriter.writeStructBegin("getConnectionInfo2_result", oprot);

        // A null success writes no field, so the struct holds only the stop marker.
        if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD);
            this.success.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

}
