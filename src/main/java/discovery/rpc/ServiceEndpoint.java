/*
 * Holds one found service and the device it runs on, and moves them over Thrift as a struct with
 * field ids 1 and 2. write sends only the non-null fields and then a STOP marker; read loops over
 * fields until that marker and fills them by id. equals and hashCode both treat a null field as
 * absent, so two endpoints match when each field is null on both sides or equal on both.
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
 * Thrift struct sent in the servicesUpdate list: a found service and the device it is on. Both
 * fields count as set when non-null.
 */
public class ServiceEndpoint implements Serializable {

    /**
     * Struct name passed to writeStructBegin in write.
     */
    private static final TStruct STRUCT_DESC = new TStruct("ServiceEndpoint");

    /**
     * These ids must match the DEVICE and SERVICE constants, because read switches on those
     * constants while write sends these descriptors.
     */
    public static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)1);
    public static final TField SERVICE_FIELD_DESC = new TField("service", TType.STRUCT, (short)2);

    public Device device;
    /**
     * Used as case labels in read; changing it without DEVICE_FIELD_DESC would make read skip what
     * write sent.
     */
    public static final int DEVICE = 1;
    public Description service;
    public static final int SERVICE = 2;

    public ServiceEndpoint() {
    }

    public ServiceEndpoint(Device device, Description service) {
        this();
        this.device = device;
        this.service = service;
    }

    public boolean equals(Object _that) {
        if (_that == null)
            return false;
        // Any other type, null included, is unequal; a ServiceEndpoint goes to the field-by-field
        // overload.
        if (_that instanceof ServiceEndpoint)
            return this.equals((ServiceEndpoint)_that);
        return false;
    }

    /**
     * Each field must be absent on both sides, or present on both and equal.
     */
    private boolean equals(ServiceEndpoint _that) {
        if (_that == null)
            return false;

        boolean this_present_device = true && this.device != null;
        boolean that_present_device = true && _that.device != null;
        // For example, device null here but set there returns false; both null skips to the
        // service check.
        if (this_present_device || that_present_device) {
            if (!(this_present_device && that_present_device))
                return false;
            if (!this.device.equals(_that.device))
                return false;
        }

        boolean this_present_service = true && this.service != null;
        boolean that_present_service = true && _that.service != null;
        // Same presence rule as for device, so two endpoints with both fields null are equal.
        if (this_present_service || that_present_service) {
            if (!(this_present_service && that_present_service))
                return false;
            if (!this.service.equals(_that.service))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Appends each presence flag and then the value only when present, matching the null rules
        // in equals so equal endpoints get equal hashes.
        HashCodeBuilder builder = new HashCodeBuilder();

        boolean present_device = true && (device != null);
        builder.append(present_device);
        // Relies on Device.hashCode agreeing with Device.equals.
        if (present_device)
            builder.append(device);

        boolean present_service = true && (service != null);
        builder.append(present_service);
        if (present_service)
            builder.append(service);

        return builder.toHashCode();
    }

    /**
     * Unknown ids and mismatched types are skipped. Fields absent from the input keep their
     * current values.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        // Ends only at a STOP field, which write always sends last.
        while (true)
        {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case DEVICE:
                    if (field.type == TType.STRUCT) {
                        // A new Device is made each time, so a repeated id 1 replaces the earlier
                        // value.
                        this.device = new Device();
                        this.device.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case SERVICE:
                    if (field.type == TType.STRUCT) {
                        this.service = new Description();
                        this.service.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Called for every field, including skipped ones, to keep the protocol in step.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    /**
     * Writes only set fields, in id order.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        // A null field is left out entirely, and read then leaves the receiver's field as it was.
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (this.service != null) {
            oprot.writeFieldBegin(SERVICE_FIELD_DESC);
            this.service.write(oprot);
            oprot.writeFieldEnd();
        }
        // Without this marker the reader's loop would not stop at this struct's end.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
