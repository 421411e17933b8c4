/*
 * Decodes the arguments of a service registration from a Thrift stream: a Description of the
 * service under id 1 and a list of supported internal transport names under id 2. read accepts the
 * fields in any order until the STOP marker. A field with an unexpected id or wire type is skipped
 * instead of failing the call, so the dispatcher may receive null for either argument.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class RegisterServiceArgs implements Serializable {
    public static final TField descriptionField = new TField("description", TType.STRUCT, (short) 1);
    public static final TField internalTransportsSupportedField = new TField("internalTransportsSupported", TType.LIST, (short) 2);
    /**
     * description of the service you want to register
     */
    public Description description;
    /**
     * Transport names as sent by the caller; null when field 2 was missing or not a list.
     */
    public List<String> internalTransportsSupported;

    public RegisterServiceArgs() {
    }

    public RegisterServiceArgs(Description description, List<String> internalTransportsSupported) {
        this.description = description;
        this.internalTransportsSupported = internalTransportsSupported;
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type != TType.STOP) {
                switch (field.id) {
                    case 1:
                        if (field.type == TType.STRUCT) {
                            this.description = new Description();
                            this.description.read(iprot);
                            break;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                    case 2:
                        if (field.type == TType.LIST) {
                            // The loop runs list.size times and reads one string per element. A
                            // header of size 2 leaves two entries in the list, and a size of 0
                            // gives an empty list.
                            TList list = iprot.readListBegin();
                            this.internalTransportsSupported = new ArrayList();
                            for (int i = 0; i < list.size; i++) {
                                this.internalTransportsSupported.add(iprot.readString());
                            }
                            iprot.readListEnd();
                            break;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                // Paired with readFieldBegin for every field that was not STOP, whether it was
                // decoded or skipped.
                iprot.readFieldEnd();
            } else {
                iprot.readStructEnd();
                return;
            }
        }
    }
}
