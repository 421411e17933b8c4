/*
 * Encodes a callback endpoint, built from a Device, a Description and a channel string, as a
 * Thrift struct. read and write share field ids 1 to 3, with nested structs delegated to Device
 * and Description. equals and hashCode both use all three fields, and a null field is skipped by
 * write and left as it is by read.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct naming a callback endpoint: the device it runs on, its service description and
 * the channel to reach it through. Each field counts as set when non-null.
 */
public class Listener implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("Listener");

    public static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);
    public static final TField DESCRIPTION_FIELD_DESC = new TField("description", TType.STRUCT, (short)2);
    public static final TField CHANNEL_FIELD_DESC = new TField("channel", TType.STRING, (short)3);

    public Device device;
    public Description description;
    public String channel;

    public Listener() {
    }

    /**
     * The channel stays null, so write omits field 3 until it is assigned.
     */
    public Listener(Device device, Description description) {
        this.device = device;
        this.description = description;
    }

    /**
     * Each field is compared null-safely, and device equality follows Device.equals, which ignores
     * an unset type or version.
     */
    public boolean equals(Object _that) {
        if (!(_that instanceof Listener))
            return false;
        Listener that = (Listener)_that;
        return (device == null ? that.device == null : device.equals(that.device))
                && (description == null ? that.description == null : description.equals(that.description))
                && (channel == null ? that.channel == null : channel.equals(that.channel));
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares. HashCodeBuilder accepts null and
        // delegates the rest to each object's own hashCode.
        return new HashCodeBuilder().append(device).append(description).append(channel).toHashCode();
    }

    /**
     * Unknown ids and mismatched types are skipped. Each struct field is read into a fresh object.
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
                        // A new instance is read each time, so a repeated field 1 replaces the
                        // earlier device rather than merging into it.
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.STRUCT) {
                        this.description = new Description();
                        this.description.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == TType.STRING) {
                        // Field 3 must arrive as a string. Any other type is skipped and the
                        // channel stays as it was.
                        this.channel = iprot.readString();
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
        // Only non-null fields are written, in id order, which read accepts in any order.
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.description != null) {
            oprot.writeFieldBegin(DESCRIPTION_FIELD_DESC);
            this.description.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.channel != null) {
            oprot.writeFieldBegin(CHANNEL_FIELD_DESC);
            oprot.writeString(this.channel);
            oprot.writeFieldEnd();
        }
        // The stop field ends the struct, and read relies on it to leave its loop.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
