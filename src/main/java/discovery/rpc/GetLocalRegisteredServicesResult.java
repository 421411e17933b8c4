/*
 * Encodes the getLocalRegisteredServices reply, which carries a list of Description structs as
 * field 0 of a Thrift struct.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;

import app.util.thrift.helpers.ThriftArgsWriter;

public final class GetLocalRegisteredServicesResult
implements Serializable {
    public static final TField SUCCESS_FIELD = new TField("success", (byte)15, (short)0);
    public List<Description> success;

    public void write(TProtocol oprot) throws TException {
        ThriftArgsWriter.writeStructBegin("getLocalRegisteredServices_result", oprot);
        // When success is null, no field is written, only the STOP marker; otherwise the list
        // header gives element type 12 (struct) and the count, followed by one write per
        // Description.
        if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD);
            oprot.writeListBegin(new TList((byte)12, this.success.size()));
            for (Description description : this.success) {
                description.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
