/*
 * Holds the two arguments of an exchangeDeviceServices call and decodes them from a Thrift
 * protocol stream. RemoteServiceProcessor creates an empty instance, calls read, and then passes
 * deviceServices and explorerId to its handler. The two-argument constructor fills both fields
 * directly.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class ExchangeDeviceServicesArgs implements Serializable {

    public static final TField DEVICE_SERVICES_FIELD_DESC;
    public static final TField EXPLORER_ID_FIELD_DESC;
    public DeviceServiceList deviceServices;
    public String explorerId;

    static {
        DEVICE_SERVICES_FIELD_DESC = new TField("deviceServices", TType.STRUCT, (short) 1);
        EXPLORER_ID_FIELD_DESC = new TField("explorerId", TType.STRING, (short) 2);
    }

    public ExchangeDeviceServicesArgs() {
    }

    /**
     * Reads fields until the STOP marker. A known id that arrives with the wrong type is skipped,
     * so its field stays null, just as it would if the field were missing. For example, an
     * explorerId sent as I32 leaves explorerId null.
     */
    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                iprot.readStructEnd();
                return;
            }
            switch (field.id) {
                case 1:
                    if (field.type != TType.STRUCT) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        // A new DeviceServiceList is created for each field 1 that arrives, so a
                        // repeated field 1 replaces the earlier value.
                        deviceServices = new DeviceServiceList();
                        deviceServices.read(iprot);
                        break;
                    }
                case 2:
                    if (field.type != TType.STRING) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        explorerId = iprot.readString();
                        break;
                    }
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Runs after every field, including skipped and unknown ones, so the begin and end
            // calls stay paired.
            iprot.readFieldEnd();
        }
    }

    public ExchangeDeviceServicesArgs(DeviceServiceList deviceServices, String explorerId) {
        this();
        this.deviceServices = deviceServices;
        this.explorerId = explorerId;
    }
}
