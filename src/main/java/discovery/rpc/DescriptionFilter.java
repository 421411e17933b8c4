/*
 * Holds a filter of up to three optional parts, a sid string, a nested Device struct and an
 * unavailable boolean, as a Thrift struct. read and write move it across a TProtocol, and the
 * Device part reads and writes itself through its own methods. sid and device count as present
 * when non-null, and unavailable counts as present only through __isset[0], which only read sets
 * here. equals, hashCode and compareTo all treat an absent part differently from a present one.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class DescriptionFilter implements Comparable, Serializable {

    /**
     * Struct header name passed to writeStructBegin. Fields are matched by their ids, not by this
     * name.
     */
    private static final TStruct STRUCT_DESC = new TStruct("DescriptionFilter");

    /**
     * Wire ids 1, 2 and 3. These must equal the int constants that read's switch uses.
     */
    public static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short)1);
    public static final TField DEVICE_FIELD_DESC = new TField("device", TType.STRUCT, (short)2);
    public static final TField UNAVAILABLE_FIELD_DESC = new TField("unavailable", TType.BOOL, (short)3);

    public String sid;
    public static final int SID = 1;
    /**
     * Nested struct. read builds it and write sends it as a STRUCT field.
     */
    public Device device;
    public static final int DEVICE = 2;
    public boolean unavailable;
    public static final int UNAVAILABLE = 3;

    // Set flag of unavailable
    public boolean[] __isset = new boolean[1];

    /**
     * Every part starts absent: sid and device are null, and unavailable is false with its flag
     * off.
     */
    public DescriptionFilter() {
    }

    /** Returns true if field sid is set (has been assigned a value) and false otherwise */
    public boolean isSetSid() {
        return this.sid != null;
    }

    /** Returns true if field device is set (has been assigned a value) and false otherwise */
    public boolean isSetDevice() {
        return this.device != null;
    }

    /** Returns true if field unavailable is set (has been assigned a value) and false otherwise */
    public boolean isSetUnavailable() {
        // __isset[0] is turned on only by read in this class, so an unavailable value assigned
        // directly still counts as absent.
        return __isset[0];
    }

    /**
     * Returns false for null and for any other type. Otherwise it hands over to the private typed
     * overload.
     */
    public boolean equals(Object _that) {
        if (_that == null)
            return false;
        if (_that instanceof DescriptionFilter)
            return this.equals((DescriptionFilter)_that);
        return false;
    }

    /**
     * For all three parts, both objects must agree on presence first and then on value. device
     * values are compared with Device.equals.
     */
    private boolean equals(DescriptionFilter _that) {
        if (_that == null)
            return false;

        boolean this_present_sid = true && this.isSetSid();
        boolean that_present_sid = true && _that.isSetSid();
        if (this_present_sid || that_present_sid) {
            if (!(this_present_sid && that_present_sid))
                return false;
            if (!this.sid.equals(_that.sid))
                return false;
        }

        boolean this_present_device = true && this.isSetDevice();
        boolean that_present_device = true && _that.isSetDevice();
        if (this_present_device || that_present_device) {
            if (!(this_present_device && that_present_device))
                return false;
            if (!this.device.equals(_that.device))
                return false;
        }

        // An unavailable of false that is absent is not equal to a false that read set.
        boolean this_present_unavailable = true && this.isSetUnavailable();
        boolean that_present_unavailable = true && _that.isSetUnavailable();
        if (this_present_unavailable || that_present_unavailable) {
            if (!(this_present_unavailable && that_present_unavailable))
                return false;
            if (this.unavailable != _that.unavailable)
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Appends each part's presence boolean and, when present, its value. These are the same
        // rules as equals, so objects that equals accepts hash alike.
        HashCodeBuilder builder = new HashCodeBuilder();

        boolean present_sid = true && (isSetSid());
        builder.append(present_sid);
        if (present_sid)
            builder.append(sid);

        boolean present_device = true && (isSetDevice());
        builder.append(present_device);
        if (present_device)
            builder.append(device);

        boolean present_unavailable = true && (isSetUnavailable());
        builder.append(present_unavailable);
        if (present_unavailable)
            builder.append(unavailable);

        return builder.toHashCode();
    }

    /**
     * other must be non-null. The check uses getClass, so two objects of the same subclass still
     * compare by field. Order is sid, device, unavailable, presence first and then value, where
     * false (absent) sorts ahead of true.
     */
    public int compareTo(Object other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        DescriptionFilter typedOther = (DescriptionFilter)other;

        lastComparison = TBaseHelper.compareTo(isSetSid(), typedOther.isSetSid());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSid()) {
            lastComparison = TBaseHelper.compareTo(this.sid, typedOther.sid);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetDevice(), typedOther.isSetDevice());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetDevice()) {
            // This is reached only when both objects have a device, because the presence check
            // just above returned 0. The ordering itself comes from Device's compareTo.
            lastComparison = this.device.compareTo(typedOther.device);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetUnavailable(), typedOther.isSetUnavailable());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetUnavailable()) {
            lastComparison = TBaseHelper.compareTo(this.unavailable, typedOther.unavailable);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads fields until STOP. Parts not on the wire keep their current values. Unknown ids and
     * fields with the wrong type are skipped.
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
                case SID:
                    if (field.type == TType.STRING) {
                        this.sid = iprot.readString();
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case DEVICE:
                    if (field.type == TType.STRUCT) {
                        // A new Device replaces any earlier one and reads the nested struct
                        // itself, so the stream stays in place for the next field.
                        this.device = new Device();
                        this.device.read(iprot);
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case UNAVAILABLE:
                    if (field.type == TType.BOOL) {
                        this.unavailable = iprot.readBool();
                        this.__isset[0] = true;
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

    /**
     * Each part is written only when present, null for sid and device and the flag for
     * unavailable, followed by STOP.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (this.device != null) {
            oprot.writeFieldBegin(DEVICE_FIELD_DESC);
            this.device.write(oprot);
            oprot.writeFieldEnd();
        }
        if (isSetUnavailable()) {
            oprot.writeFieldBegin(UNAVAILABLE_FIELD_DESC);
            oprot.writeBool(this.unavailable);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // With only sid set, the output is "DescriptionFilter(sid:a, device:null)". unavailable
        // appears only when its flag is on.
        StringBuffer ret = new StringBuffer("DescriptionFilter(");
        boolean first = true;

        ret.append("sid:");
        if (this.sid == null) {
            ret.append("null");
        } else {
            ret.append(this.sid);
        }
        first = false;
        if (!first) ret.append(", ");
        ret.append("device:");
        if (this.device == null) {
            ret.append("null");
        } else {
            ret.append(this.device);
        }
        first = false;
        if (isSetUnavailable()) {
            if (!first) ret.append(", ");
            ret.append("unavailable:");
            ret.append(this.unavailable);
            first = false;
        }
        ret.append(")");
        return ret.toString();
    }

}
