/*
 * Decodes a call's argument struct that carries one device uuid string under field id 1. The class
 * only reads; read fills uuid from the input protocol and skips every other field it meets.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

final public class DeviceUuidArgs implements Serializable {

    public static final TField UUID_FIELD = new TField("uuid", TType.STRING, (short)1);

    public String uuid;

    public DeviceUuidArgs() {
    }

    /**
     * Loops over fields until the STOP marker. A uuid sent with a non-string type is skipped, so
     * uuid keeps its earlier value, which is null for an object built with the no-argument
     * constructor.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true) {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id) {
                case 1:
                    if (field.type == TType.STRING) {
                        this.uuid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public DeviceUuidArgs(String uuid) {
        this.uuid = uuid;
    }
}
