package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct returned by getCurrentUserInfo. No caller reads a field of it, so every field
 * that arrives is skipped and write sends an empty struct.
 */
public class DiscoveryResult implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("DiscoveryResult");

    public void read(TProtocol iprot) throws TException {
        TProtocolUtil.skip(iprot, TType.STRUCT);
    }

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
