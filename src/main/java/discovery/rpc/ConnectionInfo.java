/*
 * Serializes a connection record to and from a Thrift protocol by hand. read walks field headers
 * until STOP, dispatches on the field id and checks the wire type before reading a value. write
 * emits each present field with its fixed id and type, then a stop marker. Reading a stream that
 * this class wrote therefore restores the same present fields.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct the registrar returns for a connection: the target device, the local device it is
 * made from, the security level and app id, and the capabilities and attributes passed on to the
 * transport. Reference fields count as set when non-null; security and attributes are tracked in
 * fieldSet.
 */
public class ConnectionInfo implements Serializable {

    private static final TStruct STRUCT_DESC = new TStruct("ConnectionInfo");

    /**
     * These ids must match the literal case numbers in read; changing one side alone breaks round
     * trips.
     */
    public static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);
    public static final TField LOCAL_DEVICE_FIELD_DESC = new TField("localDevice", TType.STRUCT, (short)2);
    public static final TField SECURITY_FIELD_DESC = new TField("security", TType.I32, (short)3);
    public static final TField APP_ID_FIELD_DESC = new TField("appId", TType.STRING, (short)4);
    public static final TField CAPABILITIES_FIELD_DESC = new TField("capabilities", TType.STRING, (short)5);
    public static final TField ATTRIBUTES_FIELD_DESC = new TField("attributes", TType.I32, (short)6);

    public Device device;
    public Device localDevice;
    public int security;
    public String appId;
    public String capabilities;
    public int attributes;

    // Set flags, in order: security, attributes
    public boolean[] fieldSet = new boolean[2];

    /**
     * A new instance has null references and both flags false, so write emits an empty struct
     * until fields are filled.
     */
    public ConnectionInfo() {
    }

    /**
     * Unknown ids and mismatched types are skipped. Fields absent from the input keep their
     * current values.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true)
        {
            // Each header carries an id and a wire type; a STOP header ends the struct.
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case 1:
                    if (field.type == TType.STRUCT) {
                        // A fresh Device replaces any earlier one, so reading twice into one
                        // instance keeps the last device seen.
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.STRUCT) {
                        this.localDevice = new Device();
                        this.localDevice.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == TType.I32) {
                        this.security = iprot.readI32();
                        // The flag, not a non-zero value, marks security as present: a security of
                        // 0 that was read is still written back.
                        this.fieldSet[0] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == TType.STRING) {
                        this.appId = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == TType.STRING) {
                        this.capabilities = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6:
                    if (field.type == TType.I32) {
                        this.attributes = iprot.readI32();
                        this.fieldSet[1] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                // Unknown ids are skipped whole, so they are not kept and do not reappear on the
                // next write.
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    /**
     * Writes only set fields, in id order.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // Reference fields need no flag because null means absent; an empty-string appId is still
        // written.
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.localDevice != null) {
            oprot.writeFieldBegin(LOCAL_DEVICE_FIELD_DESC);
            this.localDevice.write(oprot);
            oprot.writeFieldEnd();
        }
        // Assigning security directly leaves fieldSet[0] false, so the value is not written. For
        // example, setting security to 3 alone produces no field 3; set the flag as well.
        if (this.fieldSet[0]) {
            oprot.writeFieldBegin(SECURITY_FIELD_DESC);
            oprot.writeI32(this.security);
            oprot.writeFieldEnd();
        }
        if (this.appId != null) {
            oprot.writeFieldBegin(APP_ID_FIELD_DESC);
            oprot.writeString(this.appId);
            oprot.writeFieldEnd();
        }
        if (this.capabilities != null) {
            oprot.writeFieldBegin(CAPABILITIES_FIELD_DESC);
            oprot.writeString(this.capabilities);
            oprot.writeFieldEnd();
        }
        // The same rule as for security: attributes is written only when fieldSet[1] is true.
        if (this.fieldSet[1]) {
            oprot.writeFieldBegin(ATTRIBUTES_FIELD_DESC);
            oprot.writeI32(this.attributes);
            oprot.writeFieldEnd();
        }
        // The stop marker is what ends read's loop on the receiving side; without it, the reader
        // keeps reading field headers.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
