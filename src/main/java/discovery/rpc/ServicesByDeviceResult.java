/*
 * Holds the list returned by getServicesByDevice and serializes it as a Thrift result struct. A
 * null list produces a struct with only the stop marker.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.List;

import app.util.thrift.helpers.ThriftArgsWriter;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Result of getServicesByDevice; success is field 0, a list of Description structs.
 */
public final class ServicesByDeviceResult implements Serializable {
    public static final TField SUCCESS_FIELD_DESC;
    public List<Description> success;

    static {
        SUCCESS_FIELD_DESC = new TField("success", TType.LIST, (short) 0);
    }

    public void write(TProtocol oprot) throws TException {
        ThriftArgsWriter.writeStructBegin("getServicesByDevice_result", oprot);
        // An empty list is different from null: it still writes field 0 with a list header of size
        // 0.
        if (success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            // The header's count comes from success.size() and must equal the number of elements
            // the loop writes. Each element is written as a STRUCT.
            oprot.writeListBegin(new TList(TType.STRUCT, success.size()));
            for (Description service : success) {
                service.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
