/*
 * Converts a device record to and from a Thrift TProtocol stream, and gives it value equality,
 * hashing and ordering. read and write use the same six field ids with the same wire types, and
 * ROUTES nests a map of Route structs that each handle their own encoding. Presence is decided in
 * two ways: reference fields are present when non-null, while the primitive type and version are
 * present only when their fieldSet flag is true. equals, hashCode, compareTo and write all check
 * presence before value, so an unset type or version never affects their results.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Thrift struct describing one device: its uuid, name, type, version, account metadata and the
 * routes it can be reached on, keyed by channel. The strings and routes count as set when
 * non-null; type and version are tracked in fieldSet.
 */
public class Device implements Comparable, Serializable {

    /**
     * Struct header passed to writeStructBegin in write.
     */
    private static final TStruct STRUCT_DESC = new TStruct("Device");

    /**
     * Each descriptor's id matches the int constant that read's switch uses as a case label, so
     * read and write agree on ids 1 to 6.
     */
    public static final TField UUID_FIELD_DESC = new TField("uuid", TType.STRING, (short)1);
    public static final TField NAME_FIELD_DESC = new TField("name", TType.STRING, (short)2);
    public static final TField TYPE_FIELD_DESC = new TField("type", TType.I32, (short)3);
    public static final TField VERSION_FIELD_DESC = new TField("version", TType.I32, (short)4);
    public static final TField METADATA_FIELD_DESC = new TField("metadata", TType.STRING, (short)5);
    public static final TField ROUTES_FIELD_DESC = new TField("routes", TType.MAP, (short)6);

    public String uuid;
    public static final int UUID = 1;
    public String name;
    public static final int NAME = 2;
    /**
     * Holds 0 until assigned, and 0 is a legal value, so whether it counts is decided by
     * fieldSet[0], not by the value.
     */
    public int type;
    public static final int TYPE = 3;
    public int version;
    public static final int VERSION = 4;
    public String metadata;
    public static final int METADATA = 5;
    public Map<String, Route> routes;
    public static final int ROUTES = 6;

    // Set flags, in order: type, version
    public boolean[] fieldSet = new boolean[2];

    /**
     * Leaves every field null or zero with both flags false, which is the state read expects to
     * fill in.
     */
    public Device() {
    }

    /**
     * Copies the fields and set flags of other; each route is copied too.
     */
    public Device(Device other) {
        // Copying the flags keeps an unset type or version unset in the copy, so equals still
        // ignores it.
        System.arraycopy(other.fieldSet, 0, fieldSet, 0, other.fieldSet.length);
        this.uuid = other.uuid;
        this.name = other.name;
        this.type = other.type;
        this.version = other.version;
        this.metadata = other.metadata;
        // A null routes map stays null in the copy, so write omits the field for both objects
        // alike.
        if (other.routes != null) {
            this.routes = new HashMap<String, Route>();
            for (Map.Entry<String, Route> route : other.routes.entrySet()) {
                this.routes.put(route.getKey(), new Route(route.getValue()));
            }
        }
    }

    /**
     * Use this rather than assigning the field directly: a direct assignment leaves the flag
     * false, so write drops the value and equals ignores it.
     */
    public void setType(int type) {
        this.type = type;
        this.fieldSet[0] = true;
    }

    public void setVersion(int version) {
        this.version = version;
        this.fieldSet[1] = true;
    }

    /** Number of routes; 0 when routes is null. */
    public int routeCount() {
        return this.routes == null ? 0 : this.routes.size();
    }

    /**
     * Type and version are compared only when both sides flag them, so two devices whose type was
     * never set are equal even if their type fields hold 3 and 5.
     */
    public boolean equals(Object _that) {
        if (!(_that instanceof Device))
            return false;
        Device that = (Device)_that;
        return equal(this.uuid, that.uuid)
                && equal(this.name, that.name)
                && this.fieldSet[0] == that.fieldSet[0] && (!this.fieldSet[0] || this.type == that.type)
                && this.fieldSet[1] == that.fieldSet[1] && (!this.fieldSet[1] || this.version == that.version)
                && equal(this.metadata, that.metadata)
                && equal(this.routes, that.routes);
    }

    /**
     * Null-safe: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Presence flag first, then the value, so equal devices hash alike.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(uuid != null);
        builder.append(uuid);
        builder.append(name != null);
        builder.append(name);
        builder.append(fieldSet[0]);
        // Skipping the value when unset keeps the hash consistent with equals, which also ignores
        // unset values.
        if (fieldSet[0])
            builder.append(type);
        builder.append(fieldSet[1]);
        if (fieldSet[1])
            builder.append(version);
        builder.append(metadata != null);
        builder.append(metadata);
        builder.append(routes != null);
        builder.append(routes);
        return builder.toHashCode();
    }

    /**
     * Field by field in id order: unset before set, then by value.
     */
    public int compareTo(Object other) {
        // Throws NullPointerException for a null argument, because getClass is called on it.
        if (!Device.class.equals(other.getClass())) {
            return Device.class.getName().compareTo(other.getClass().getName());
        }
        Device typedOther = (Device)other;
        // Example: a device with a null uuid against one whose uuid is "a" compares false with
        // true and returns a negative number before the names are looked at.
        int lastComparison = TBaseHelper.compareTo(uuid != null, typedOther.uuid != null);
        if (lastComparison == 0 && uuid != null)
            lastComparison = TBaseHelper.compareTo(uuid, typedOther.uuid);
        if (lastComparison == 0)
            lastComparison = TBaseHelper.compareTo(name != null, typedOther.name != null);
        if (lastComparison == 0 && name != null)
            lastComparison = TBaseHelper.compareTo(name, typedOther.name);
        if (lastComparison == 0)
            lastComparison = TBaseHelper.compareTo(fieldSet[0], typedOther.fieldSet[0]);
        if (lastComparison == 0 && fieldSet[0])
            lastComparison = TBaseHelper.compareTo(type, typedOther.type);
        if (lastComparison == 0)
            lastComparison = TBaseHelper.compareTo(fieldSet[1], typedOther.fieldSet[1]);
        if (lastComparison == 0 && fieldSet[1])
            lastComparison = TBaseHelper.compareTo(version, typedOther.version);
        if (lastComparison == 0)
            lastComparison = TBaseHelper.compareTo(metadata != null, typedOther.metadata != null);
        if (lastComparison == 0 && metadata != null)
            lastComparison = TBaseHelper.compareTo(metadata, typedOther.metadata);
        if (lastComparison == 0)
            lastComparison = TBaseHelper.compareTo(routes != null, typedOther.routes != null);
        if (lastComparison == 0 && routes != null)
            lastComparison = TBaseHelper.compareTo(routes, typedOther.routes);
        return lastComparison;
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
            field = iprot.readFieldBegin();
            // The STOP marker ends the field list, and only then is the struct end read.
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id)
            {
                case UUID:
                    if (field.type == TType.STRING) {
                        this.uuid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case NAME:
                    if (field.type == TType.STRING) {
                        this.name = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case TYPE:
                    if (field.type == TType.I32) {
                        // Going through setType marks the field as set, so a decoded type is
                        // written back out and counts in equals.
                        setType(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case VERSION:
                    if (field.type == TType.I32) {
                        setVersion(iprot.readI32());
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case METADATA:
                    if (field.type == TType.STRING) {
                        this.metadata = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case ROUTES:
                    if (field.type == TType.MAP) {
                        TMap map = iprot.readMapBegin();
                        // Sizing at twice the entry count keeps the map under HashMap's default
                        // 0.75 load factor: 4 entries give capacity 8 and a resize threshold of 6.
                        // Any earlier routes map is replaced, not merged.
                        this.routes = new HashMap<String, Route>(2 * map.size);
                        for (int i = 0; i < map.size; ++i) {
                            // Key before value, matching the order write uses. A channel that
                            // repeats overwrites the earlier route, so the map can end up smaller
                            // than map.size.
                            String channel = iprot.readString();
                            Route route = new Route();
                            route.read(iprot);
                            this.routes.put(channel, route);
                        }
                        iprot.readMapEnd();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Called after every field, including skipped ones, to keep the protocol's field
            // bookkeeping balanced.
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    /**
     * Writes only set fields, in id order.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(STRUCT_DESC);
        if (this.uuid != null) {
            oprot.writeFieldBegin(UUID_FIELD_DESC);
            oprot.writeString(this.uuid);
            oprot.writeFieldEnd();
        }
        if (this.name != null) {
            oprot.writeFieldBegin(NAME_FIELD_DESC);
            oprot.writeString(this.name);
            oprot.writeFieldEnd();
        }
        // A type assigned without setType is not written, because the flag is still false.
        if (this.fieldSet[0]) {
            oprot.writeFieldBegin(TYPE_FIELD_DESC);
            oprot.writeI32(this.type);
            oprot.writeFieldEnd();
        }
        if (this.fieldSet[1]) {
            oprot.writeFieldBegin(VERSION_FIELD_DESC);
            oprot.writeI32(this.version);
            oprot.writeFieldEnd();
        }
        if (this.metadata != null) {
            oprot.writeFieldBegin(METADATA_FIELD_DESC);
            oprot.writeString(this.metadata);
            oprot.writeFieldEnd();
        }
        if (this.routes != null) {
            oprot.writeFieldBegin(ROUTES_FIELD_DESC);
            // The map header declares string keys, struct values and the entry count, which read
            // uses to size its loop. Entries come out in HashMap iteration order, so their order
            // on the wire is not fixed.
            oprot.writeMapBegin(new TMap(TType.STRING, TType.STRUCT, this.routes.size()));
            for (Map.Entry<String, Route> entry : this.routes.entrySet()) {
                oprot.writeString(entry.getKey());
                entry.getValue().write(oprot);
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        // The stop field is what read's STOP check waits for. Without it the reader would run into
        // the next bytes.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
