/*
 * Writes the result struct of a getConnectionInfo reply, with success under field id 0 written by
 * the ConnectionInfo itself.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

import app.util.thrift.helpers.ThriftArgsWriter;

final public class GetConnectionInfoResult implements Serializable {

    public static final TField SUCCESS_FIELD = new TField("success", (byte)12, (short)0);

    public ConnectionInfo success;

    public GetConnectionInfoResult() {
    }

    public void write(TProtocol oprot) throws TException {
        ThriftArgsWriter.writeStructBegin("getConnectionInfo_result", oprot);

        // When success is null no field is written, and the reply struct holds only the stop
        // marker.
        if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD);
            this.success.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

}
