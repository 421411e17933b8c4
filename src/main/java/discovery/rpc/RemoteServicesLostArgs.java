/*
 * Decodes the argument struct of a remote-services-lost call, with the same layout as the found
 * case: a Device at id 1, a Description list at id 2 and an explorer id at id 3. read fills the
 * fields from the protocol, delegating nested structs to their own read methods, and the
 * three-argument constructor sets them directly.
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

/**
* A remote device with its service descriptions and an explorer id.
*/
final public class RemoteServicesLostArgs implements Serializable {

    public static final TField REMOTE_DEVICE_FIELD = new TField("remoteDevice", TType.STRUCT, (short)1);
    public static final TField SERVICE_DESCRIPTIONS_FIELD = new TField("serviceDescriptions", TType.LIST, (short)2);
    public static final TField EXPLORER_ID_FIELD = new TField("explorerId", TType.STRING, (short)3);

    public Device remoteDevice;
    public List<Description> serviceDescriptions;
    public String explorerId;

    public RemoteServicesLostArgs() {
    }

    /**
     * Reads field headers until STOP. Ids 1 to 3 are decoded only when the wire type matches, and
     * everything else goes to TProtocolUtil.skip to keep the stream in step.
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
                    if (field.type == TType.STRUCT) {
                        // Each id 1 field creates a fresh Device; if the id appears twice, the
                        // later one wins.
                        this.remoteDevice = new Device();
                        this.remoteDevice.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.LIST) {
                        {
                            TList list = iprot.readListBegin();
                            // The count in the list header decides how many Description structs
                            // are read, so a count of 0 yields an empty list rather than null.
                            this.serviceDescriptions = new ArrayList<Description>(list.size);
                            for (int i = 0; i < list.size; ++i) {
                                Description description;
                                description = new Description();
                                description.read(iprot);
                                this.serviceDescriptions.add(description);
                            }
                            iprot.readListEnd();
                        }
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == TType.STRING) {
                        // If the explorer id arrives with a non-string type it is skipped, and the
                        // field keeps its previous value.
                        this.explorerId = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Closes the current field before the next header is read, for parsed and skipped
            // fields alike.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public RemoteServicesLostArgs(
            Device remoteDevice,
            List<Description> serviceDescriptions,
            String explorerId) {
        // The list reference is stored as given, so later changes to the caller's list show here.
        this.remoteDevice = remoteDevice;
        this.serviceDescriptions = serviceDescriptions;
        this.explorerId = explorerId;
    }

}
