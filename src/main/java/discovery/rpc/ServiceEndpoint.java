package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct sent in the servicesUpdate list. No caller sets or reads a field of it, so write
 * sends an empty struct.
 */
public class ServiceEndpoint implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("ServiceEndpoint");

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Reads the struct whole, as it has no field to keep.
     */
    public void read(TProtocol iprot) throws TException {
        TProtocolUtil.skip(iprot, TType.STRUCT);
    }
}
