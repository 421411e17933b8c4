/*
 * Decodes the argument struct of a remote-services-found call: a Device under id 1, a list of
 * Description structs under id 2 and an explorer id string under id 3. read walks the fields in
 * whatever order they arrive and builds the nested objects through their own read methods. The
 * three-argument constructor fills the same fields directly, without any decoding.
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
final public class RemoteServicesFoundArgs implements Serializable {

    public static final TField REMOTE_DEVICE_FIELD = new TField("remoteDevice", TType.STRUCT, (short)1);
    public static final TField SERVICE_DESCRIPTIONS_FIELD = new TField("serviceDescriptions", TType.LIST, (short)2);
    public static final TField EXPLORER_ID_FIELD = new TField("explorerId", TType.STRING, (short)3);

    public Device remoteDevice;
    public List<Description> serviceDescriptions;
    public String explorerId;

    public RemoteServicesFoundArgs() {
    }

    public RemoteServicesFoundArgs(
            Device remoteDevice,
            List<Description> serviceDescriptions,
            String explorerId) {
        // Stores the references as given; the list is not copied.
        this.remoteDevice = remoteDevice;
        this.serviceDescriptions = serviceDescriptions;
        this.explorerId = explorerId;
    }

    /**
     * Loops until the STOP field. Fields may come in any order, and any id or type that does not
     * match is passed to TProtocolUtil.skip, so the stream stays aligned for the next field.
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
                        // A new Device is made for each occurrence, so a repeated id 1 replaces
                        // the earlier device.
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
                            // The list header's size sets both the capacity and the exact number
                            // of Description reads; for a size of 3, three structs are read before
                            // readListEnd.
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
                        // An explorerId sent with another type is skipped and stays null on a new
                        // object.
                        this.explorerId = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // readFieldEnd closes every field, whether it was matched or skipped.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }
}
