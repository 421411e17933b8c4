/*
 * Holds one service description as a Thrift struct with eight fields and moves it to and from any
 * TProtocol through read and write. The three string fields count as present when non-null. The
 * five numeric fields use __isset flags, which only the constructors, the setters and read turn
 * on. equals, hashCode and compareTo all check presence before they compare values, but they
 * differ on which fields must be present. write always sends accessLevel, version, security and
 * flags, and sends the other fields only when they are present.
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

/**
 * Comparable is used raw, so compareTo takes an Object and casts it only after the class check.
 */
public class Description implements Comparable, Serializable {

    /**
     * Struct header name passed to writeStructBegin. Wire matching relies on the field ids below,
     * not on this name.
     */
    private static final TStruct STRUCT_DESC = new TStruct("Description");

    /**
     * The third argument of each descriptor is the wire id. The ids are 1, 2, 3, 6, 7, 4, 8 and 9,
     * so they do not follow declaration order, and each one must equal the matching int constant
     * that read switches on.
     */
    public static final TField SID_FIELD_DESC = new TField("sid", TType.STRING, (short)1);
    public static final TField FRIENDLY_NAME_FIELD_DESC = new TField("friendlyName", TType.STRING, (short)2);
    public static final TField ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", TType.I32, (short)3);
    public static final TField SECURITY_FIELD_DESC = new TField("security", TType.I32, (short)6);
    public static final TField FLAGS_FIELD_DESC = new TField("flags", TType.I32, (short)7);
    public static final TField VERSION_FIELD_DESC = new TField("version", TType.I16, (short)4);
    public static final TField MIN_SUPPORTED_VERSION_FIELD_DESC = new TField("minSupportedVersion", TType.I16, (short)8);
    public static final TField APP_DATA_FIELD_DESC = new TField("appData", TType.STRING, (short)9);

    public String sid;
    /**
     * These int constants repeat the descriptor ids, so read's switch cases line up with the ids
     * that write sends. No field uses id 5, so an incoming field 5 goes to the default branch and
     * is skipped.
     */
    public static final int SID = 1;
    public String friendlyName;
    public static final int FRIENDLYNAME = 2;
    public int accessLevel;
    public static final int ACCESSLEVEL = 3;
    public int security;
    public static final int SECURITY = 6;
    public int flags;
    public static final int FLAGS = 7;
    public short version;
    public static final int VERSION = 4;
    public short minSupportedVersion;
    public static final int MINSUPPORTEDVERSION = 8;
    public String appData;
    public static final int APPDATA = 9;

    // Set flags, in order: accessLevel, security, flags, version, minSupportedVersion
    public boolean[] __isset = new boolean[5];

    /**
     * Zeroes accessLevel, security, flags and version but leaves every __isset flag false. A fresh
     * instance therefore reports those fields as unset even though they hold 0.
     * minSupportedVersion is 0 by language default.
     */
    public Description() {
        this.accessLevel = 0;

        this.security = 0;

        this.flags = 0;

        this.version = 0;

    }

    /**
     * Marks accessLevel, security, flags and version as set (flags 0 to 3). minSupportedVersion
     * and appData stay unset, so write leaves them out until read or a copy supplies them.
     */
    public Description(
            String sid,
            String friendlyName,
            int accessLevel,
            int security,
            int flags,
            short version)
    {
        // Runs the no-argument constructor first. Every value it sets is then overwritten by the
        // assignments below.
        this();
        this.sid = sid;
        this.friendlyName = friendlyName;
        this.accessLevel = accessLevel;
        this.__isset[0] = true;
        this.security = security;
        this.__isset[1] = true;
        this.flags = flags;
        this.__isset[2] = true;
        this.version = version;
        this.__isset[3] = true;
    }

    public Description(Description other) {
        // Copies all five presence flags first, so the copy gives the same isSet answers as the
        // source for the numeric fields.
        System.arraycopy(other.__isset, 0, __isset, 0, other.__isset.length);
        // The string fields share the source's String references. A null source value leaves this
        // field null, which also keeps it unset.
        if (other.isSetSid()) {
            this.sid = other.sid;
        }
        if (other.isSetFriendlyName()) {
            this.friendlyName = other.friendlyName;
        }
        // Numeric values are copied whether or not they are set. The presence flags copied above
        // decide whether they count.
        this.accessLevel = other.accessLevel;
        this.security = other.security;
        this.flags = other.flags;
        this.version = other.version;
        this.minSupportedVersion = other.minSupportedVersion;
        if (other.isSetAppData()) {
            this.appData = other.appData;
        }
    }

    /** Returns true if field sid is set (has been assigned a value) and false otherwise */
    public boolean isSetSid() {
        // A string field has no separate flag: it is present exactly when its value is non-null,
        // and assigning null unsets it.
        return this.sid != null;
    }

    /** Returns true if field friendlyName is set (has been assigned a value) and false otherwise */
    public boolean isSetFriendlyName() {
        return this.friendlyName != null;
    }

    /**
     * Also raises __isset[0], which makes compareTo treat accessLevel as present. write sends
     * accessLevel whether or not the flag is set.
     */
    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
        this.__isset[0] = true;
    }

    /** Returns true if field accessLevel is set (has been assigned a value) and false otherwise */
    public boolean isSetAccessLevel() {
        return __isset[0];
    }

    public void setSecurity(int security) {
        this.security = security;
        this.__isset[1] = true;
    }

    /** Returns true if field security is set (has been assigned a value) and false otherwise */
    public boolean isSetSecurity() {
        return __isset[1];
    }

    /** Returns true if field flags is set (has been assigned a value) and false otherwise */
    public boolean isSetFlags() {
        return __isset[2];
    }

    public void setVersion(short version) {
        this.version = version;
        this.__isset[3] = true;
    }

    /** Returns true if field version is set (has been assigned a value) and false otherwise */
    public boolean isSetVersion() {
        return __isset[3];
    }

    /** Returns true if field minSupportedVersion is set (has been assigned a value) and false otherwise */
    public boolean isSetMinSupportedVersion() {
        // Reads __isset[4], which only read and the copy constructor turn on in this class. This
        // flag alone decides whether write and toString include minSupportedVersion.
        return __isset[4];
    }

    /** Returns true if field appData is set (has been assigned a value) and false otherwise */
    public boolean isSetAppData() {
        return this.appData != null;
    }

    /**
     * Returns false for null and for any non-Description object. Otherwise it hands over to the
     * typed overload.
     */
    public boolean equals(Object _that) {
        if (_that == null)
            return false;
        if (_that instanceof Description)
            return this.equals((Description)_that);
        return false;
    }

    /**
     * For sid, friendlyName, minSupportedVersion and appData, both objects must agree on presence
     * and, when both are present, on value. accessLevel, security, flags and version are always
     * compared by value alone. For example, an instance that read minSupportedVersion = 0 is not
     * equal to a fresh one, because only the first has __isset[4] set.
     */
    public boolean equals(Description _that) {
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

        boolean this_present_friendlyName = true && this.isSetFriendlyName();
        boolean that_present_friendlyName = true && _that.isSetFriendlyName();
        if (this_present_friendlyName || that_present_friendlyName) {
            if (!(this_present_friendlyName && that_present_friendlyName))
                return false;
            if (!this.friendlyName.equals(_that.friendlyName))
                return false;
        }

        // Both presence values are the constant true, so this block and the next three reduce to
        // plain value comparisons that ignore __isset.
        boolean this_present_accessLevel = true;
        boolean that_present_accessLevel = true;
        if (this_present_accessLevel || that_present_accessLevel) {
            if (!(this_present_accessLevel && that_present_accessLevel))
                return false;
            if (this.accessLevel != _that.accessLevel)
                return false;
        }

        boolean this_present_security = true;
        boolean that_present_security = true;
        if (this_present_security || that_present_security) {
            if (!(this_present_security && that_present_security))
                return false;
            if (this.security != _that.security)
                return false;
        }

        boolean this_present_flags = true;
        boolean that_present_flags = true;
        if (this_present_flags || that_present_flags) {
            if (!(this_present_flags && that_present_flags))
                return false;
            if (this.flags != _that.flags)
                return false;
        }

        boolean this_present_version = true;
        boolean that_present_version = true;
        if (this_present_version || that_present_version) {
            if (!(this_present_version && that_present_version))
                return false;
            if (this.version != _that.version)
                return false;
        }

        // Presence here comes from __isset[4], so a 0 that was never set and a 0 that was set are
        // treated as different.
        boolean this_present_minSupportedVersion = true && this.isSetMinSupportedVersion();
        boolean that_present_minSupportedVersion = true && _that.isSetMinSupportedVersion();
        if (this_present_minSupportedVersion || that_present_minSupportedVersion) {
            if (!(this_present_minSupportedVersion && that_present_minSupportedVersion))
                return false;
            if (this.minSupportedVersion != _that.minSupportedVersion)
                return false;
        }

        boolean this_present_appData = true && this.isSetAppData();
        boolean that_present_appData = true && _that.isSetAppData();
        if (this_present_appData || that_present_appData) {
            if (!(this_present_appData && that_present_appData))
                return false;
            if (!this.appData.equals(_that.appData))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same presence rules as equals: it appends each field's presence boolean, then
        // the value only when present, so objects that equals accepts hash alike. An absent
        // appData, for example, adds only false.
        HashCodeBuilder builder = new HashCodeBuilder();

        boolean present_sid = true && (isSetSid());
        builder.append(present_sid);
        if (present_sid)
            builder.append(sid);

        boolean present_friendlyName = true && (isSetFriendlyName());
        builder.append(present_friendlyName);
        if (present_friendlyName)
            builder.append(friendlyName);

        // accessLevel, security, flags and version are always treated as present, just as in
        // equals.
        boolean present_accessLevel = true;
        builder.append(present_accessLevel);
        if (present_accessLevel)
            builder.append(accessLevel);

        boolean present_security = true;
        builder.append(present_security);
        if (present_security)
            builder.append(security);

        boolean present_flags = true;
        builder.append(present_flags);
        if (present_flags)
            builder.append(flags);

        boolean present_version = true;
        builder.append(present_version);
        if (present_version)
            builder.append(version);

        boolean present_minSupportedVersion = true && (isSetMinSupportedVersion());
        builder.append(present_minSupportedVersion);
        if (present_minSupportedVersion)
            builder.append(minSupportedVersion);

        boolean present_appData = true && (isSetAppData());
        builder.append(present_appData);
        if (present_appData)
            builder.append(appData);

        return builder.toHashCode();
    }

    /**
     * other must not be null, because getClass is called on it. Fields are compared in declaration
     * order (sid, friendlyName, accessLevel, security, flags, version, minSupportedVersion,
     * appData), presence first and then value. The first difference found decides the result.
     */
    public int compareTo(Object other) {
        // Requires exactly this class, so a subclass instance is ordered only by comparing class
        // names.
        if (!Description.class.equals(other.getClass())) {
            return Description.class.getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;
        Description typedOther = (Description)other;

        // TBaseHelper ranks false below true, so an object missing a field sorts ahead of one that
        // has it, before any values are looked at.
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
        lastComparison = TBaseHelper.compareTo(isSetFriendlyName(), typedOther.isSetFriendlyName());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFriendlyName()) {
            lastComparison = TBaseHelper.compareTo(this.friendlyName, typedOther.friendlyName);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Presence for the numeric fields comes from __isset. An accessLevel of 0 set through
        // setAccessLevel therefore sorts after an unset 0, even though equals compares only the
        // values.
        lastComparison = TBaseHelper.compareTo(isSetAccessLevel(), typedOther.isSetAccessLevel());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetAccessLevel()) {
            lastComparison = TBaseHelper.compareTo(this.accessLevel, typedOther.accessLevel);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetSecurity(), typedOther.isSetSecurity());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSecurity()) {
            lastComparison = TBaseHelper.compareTo(this.security, typedOther.security);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetFlags(), typedOther.isSetFlags());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetFlags()) {
            lastComparison = TBaseHelper.compareTo(this.flags, typedOther.flags);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetVersion(), typedOther.isSetVersion());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetVersion()) {
            lastComparison = TBaseHelper.compareTo(this.version, typedOther.version);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetMinSupportedVersion(), typedOther.isSetMinSupportedVersion());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetMinSupportedVersion()) {
            lastComparison = TBaseHelper.compareTo(this.minSupportedVersion, typedOther.minSupportedVersion);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo(isSetAppData(), typedOther.isSetAppData());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetAppData()) {
            lastComparison = TBaseHelper.compareTo(this.appData, typedOther.appData);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads fields until the STOP marker and fills in only the fields that arrive. Fields not on
     * the wire keep their current values and flags, so reading into a used instance merges with
     * what it already holds.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true)
        {
            field = iprot.readFieldBegin();
            // STOP carries no id or payload, so the loop ends before readFieldEnd.
            if (field.type == TType.STOP) { 
                break;
            }
            // Dispatches on the wire id. Each case reads the value only if the wire type matches;
            // otherwise it consumes the payload with skip and leaves the field unchanged.
            switch (field.id)
            {
                case SID:
                    if (field.type == TType.STRING) {
                        this.sid = iprot.readString();
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case FRIENDLYNAME:
                    if (field.type == TType.STRING) {
                        this.friendlyName = iprot.readString();
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case ACCESSLEVEL:
                    if (field.type == TType.I32) {
                        this.accessLevel = iprot.readI32();
                        // The flag is raised only after a successful readI32. A field 3 sent with
                        // the wrong type leaves accessLevel unset.
                        this.__isset[0] = true;
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case SECURITY:
                    if (field.type == TType.I32) {
                        this.security = iprot.readI32();
                        this.__isset[1] = true;
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case FLAGS:
                    if (field.type == TType.I32) {
                        this.flags = iprot.readI32();
                        this.__isset[2] = true;
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case VERSION:
                    if (field.type == TType.I16) {
                        this.version = iprot.readI16();
                        this.__isset[3] = true;
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case MINSUPPORTEDVERSION:
                    if (field.type == TType.I16) {
                        this.minSupportedVersion = iprot.readI16();
                        this.__isset[4] = true;
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case APPDATA:
                    if (field.type == TType.STRING) {
                        this.appData = iprot.readString();
                    } else { 
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                // Unknown ids are consumed and dropped, so the fields after them are still read at
                // the right position.
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Closes every field, whether it was read or skipped, before the next readFieldBegin.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    /**
     * Writes the struct header, then each field between field begin and end markers, then STOP.
     * null strings are left out, the four ints always go out, and minSupportedVersion goes out
     * only when its flag is set.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
        }
        if (this.friendlyName != null) {
            oprot.writeFieldBegin(FRIENDLY_NAME_FIELD_DESC);
            oprot.writeString(this.friendlyName);
            oprot.writeFieldEnd();
        }
        // The always-sent fields go out in id order 3, 4, 6, 7, so version is written before
        // security even though it is declared after it.
        oprot.writeFieldBegin(ACCESS_LEVEL_FIELD_DESC);
        oprot.writeI32(this.accessLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(VERSION_FIELD_DESC);
        oprot.writeI16(this.version);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(SECURITY_FIELD_DESC);
        oprot.writeI32(this.security);
        oprot.writeFieldEnd();
        oprot.writeFieldBegin(FLAGS_FIELD_DESC);
        oprot.writeI32(this.flags);
        oprot.writeFieldEnd();
        // Gated on __isset[4], so a minSupportedVersion that was never set does not reach the wire
        // as a 0.
        if (isSetMinSupportedVersion()) {
            oprot.writeFieldBegin(MIN_SUPPORTED_VERSION_FIELD_DESC);
            oprot.writeI16(this.minSupportedVersion);
            oprot.writeFieldEnd();
        }
        if (this.appData != null) {
            oprot.writeFieldBegin(APP_DATA_FIELD_DESC);
            oprot.writeString(this.appData);
            oprot.writeFieldEnd();
        }
        // The STOP marker is what ends the reader's field loop.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    @Override
    public String toString() {
        // The output looks like "Description(sid:null, friendlyName:x, accessLevel:0, security:0,
        // flags:0, version:0)", with the optional fields added at the end.
        StringBuffer ret = new StringBuffer("Description(");
        boolean first = true;

        ret.append("sid:");
        if (this.sid == null) {
            ret.append("null");
        } else {
            ret.append(this.sid);
        }
        first = false;
        // first was just set to false, so the ", " separator is always added before each following
        // field.
        if (!first) ret.append(", ");
        ret.append("friendlyName:");
        if (this.friendlyName == null) {
            ret.append("null");
        } else {
            ret.append(this.friendlyName);
        }
        first = false;
        if (!first) ret.append(", ");
        ret.append("accessLevel:");
        ret.append(this.accessLevel);
        first = false;
        if (!first) ret.append(", ");
        ret.append("security:");
        ret.append(this.security);
        first = false;
        if (!first) ret.append(", ");
        ret.append("flags:");
        ret.append(this.flags);
        first = false;
        if (!first) ret.append(", ");
        ret.append("version:");
        ret.append(this.version);
        first = false;
        // Added only when present. With __isset[4] set and appData = "d", the text ends
        // "version:0, minSupportedVersion:2, appData:d)" for a minSupportedVersion of 2.
        if (isSetMinSupportedVersion()) {
            if (!first) ret.append(", ");
            ret.append("minSupportedVersion:");
            ret.append(this.minSupportedVersion);
            first = false;
        }
        if (isSetAppData()) {
            if (!first) ret.append(", ");
            ret.append("appData:");
            if (this.appData == null) {
                ret.append("null");
            } else {
                ret.append(this.appData);
            }
            first = false;
        }
        ret.append(")");
        return ret.toString();
    }

}
