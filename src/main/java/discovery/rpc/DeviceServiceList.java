/*
 * Carries a device together with a list of service Descriptions as a Thrift struct, delegating
 * each element's encoding to Device and Description. read and write use field 1 for the device and
 * field 2 for the list, and a null field is neither written nor changed by reading.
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
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct pairing a device with the services it offers. Both fields count as set when
 * non-null.
 */
public class DeviceServiceList implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("DeviceServiceList");

    public static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);
    public static final TField SERVICES_FIELD_DESC = new TField("services", TType.LIST, (short)2);

    public Device device;
    public List<Description> services;

    public DeviceServiceList() {
    }

    /**
     * Stores the given references as they are, so later changes to the passed list show through
     * this object.
     */
    public DeviceServiceList(Device device, List<Description> services) {
        this.device = device;
        this.services = services;
    }

    /**
     * Unknown ids and mismatched types are skipped. The services list keeps the wire order.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true)
        {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1:
                    if (field.type == TType.STRUCT) {
                        // A fresh Device is read for each occurrence, replacing any device already
                        // held.
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.LIST) {
                        TList list = iprot.readListBegin();
                        // The list is presized to the declared element count and filled in wire
                        // order, replacing any earlier list.
                        this.services = new ArrayList<Description>(list.size);
                        for (int i = 0; i < list.size; ++i) {
                            Description service = new Description();
                            service.read(iprot);
                            this.services.add(service);
                        }
                        iprot.readListEnd();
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

    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // An empty but non-null services list is still written, with a count of 0, so a reader can
        // tell it apart from an absent one.
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.services != null) {
            oprot.writeFieldBegin(SERVICES_FIELD_DESC);
            oprot.writeListBegin(new TList(TType.STRUCT, this.services.size()));
            for (Description service : this.services) {
                service.write(oprot);
            }
            oprot.writeListEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
