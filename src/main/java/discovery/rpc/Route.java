/*
 * Describes a device route as a Thrift struct. The four strings are optional by being null, and
 * the two int ports are optional through flags in __isset_vector, which the port setters, read and
 * the copy constructor set. write and read move the struct over a protocol and carry only present
 * fields. equals, hashCode and compareTo treat presence as part of the value, so an unset port
 * never equals a port set to 0.
 */
package discovery.rpc;

import java.io.Serializable;

import app.util.thrift.helpers.ThriftArgsWriter;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
* Thrift struct with the addresses, URI and ports under which a device can be reached.
*/
public class Route implements Comparable, Serializable {

    /**
     * Ids 1 to 6 are shared by read and write; a peer uses the same numbers, so changing one
     * breaks decoding of its Routes.
     */
    public static final TField HARDWARE_ADDR_FIELD = new TField("hardwareAddr", TType.STRING, (short)1);
    public static final TField IPV4_FIELD = new TField("ipv4", TType.STRING, (short)2);
    public static final TField IPV6_FIELD = new TField("ipv6", TType.STRING, (short)3);
    public static final TField URI_FIELD = new TField("uri", TType.STRING, (short)4);
    public static final TField UNSECURE_PORT_FIELD = new TField("unsecurePort", TType.I32, (short)5);
    public static final TField SECURE_PORT_FIELD = new TField("securePort", TType.I32, (short)6);

    public String hardwareAddr;
    public String ipv4;
    public String ipv6;
    public String uri;
    /**
     * A port counts only when its flag in __isset_vector is set; equals, hashCode, compareTo,
     * toString and write all ignore the value of an unset port.
     */
    public int unsecurePort;
    public int securePort;

    // Set flags: [0] unsecurePort, [1] securePort
    public boolean[] __isset_vector = new boolean[2];

    /**
     * A new Route has every string null and both port flags false, so write would emit only the
     * stop marker.
     */
    public Route() {
    }

    /**
     * Copies all fields and set flags of <i>other</i>.
     */
    public Route(Route other) {
        // Flags are copied first, using the length of other's array; both arrays are created with
        // length 2.
        System.arraycopy(other.__isset_vector, 0, __isset_vector, 0, other.__isset_vector.length);
        if (other.hardwareAddr != null) {
            this.hardwareAddr = other.hardwareAddr;
        }
        if (other.ipv4 != null) {
            this.ipv4 = other.ipv4;
        }
        if (other.ipv6 != null) {
            this.ipv6 = other.ipv6;
        }
        if (other.uri != null) {
            this.uri = other.uri;
        }
        // Ports are copied whatever their flags are, and the copied flags decide whether the
        // values count.
        this.unsecurePort = other.unsecurePort;
        this.securePort = other.securePort;
    }

    @Override
    public boolean equals(Object that) {
        // null and objects that are not Routes compare unequal; an instance of a subclass passes
        // the instanceof test.
        if (that == null) {
            return false;
        }
        if (!(that instanceof Route)) {
            return false;
        }
        Route other = (Route)that;
        boolean this_present_hardwareAddr = this.hardwareAddr != null;
        boolean that_present_hardwareAddr = other.hardwareAddr != null;
        // Each string follows the same rule: both null is equal, one null is unequal, and
        // otherwise String.equals decides. For an ipv4 of "x" against null, the method returns
        // false here.
        if (this_present_hardwareAddr || that_present_hardwareAddr) {
            if (!(this_present_hardwareAddr && that_present_hardwareAddr)) {
                return false;
            }
            if (!this.hardwareAddr.equals(other.hardwareAddr)) {
                return false;
            }
        }
        boolean this_present_ipv4 = this.ipv4 != null;
        boolean that_present_ipv4 = other.ipv4 != null;
        if (this_present_ipv4 || that_present_ipv4) {
            if (!(this_present_ipv4 && that_present_ipv4)) {
                return false;
            }
            if (!this.ipv4.equals(other.ipv4)) {
                return false;
            }
        }
        boolean this_present_ipv6 = this.ipv6 != null;
        boolean that_present_ipv6 = other.ipv6 != null;
        if (this_present_ipv6 || that_present_ipv6) {
            if (!(this_present_ipv6 && that_present_ipv6)) {
                return false;
            }
            if (!this.ipv6.equals(other.ipv6)) {
                return false;
            }
        }
        boolean this_present_uri = this.uri != null;
        boolean that_present_uri = other.uri != null;
        if (this_present_uri || that_present_uri) {
            if (!(this_present_uri && that_present_uri)) {
                return false;
            }
            if (!this.uri.equals(other.uri)) {
                return false;
            }
        }
        // Ports are compared through their flags: two Routes whose unset unsecurePort values are
        // 80 and 0 still match, while a set 0 and an unset 0 do not.
        boolean this_present_unsecurePort = this.__isset_vector[0];
        boolean that_present_unsecurePort = other.__isset_vector[0];
        if (this_present_unsecurePort || that_present_unsecurePort) {
            if (!(this_present_unsecurePort && that_present_unsecurePort)) {
                return false;
            }
            if (this.unsecurePort != other.unsecurePort) {
                return false;
            }
        }
        boolean this_present_securePort = this.__isset_vector[1];
        boolean that_present_securePort = other.__isset_vector[1];
        // The last check is folded into the return, which is true when neither securePort is set,
        // or when both are set with equal values.
        return !(this_present_securePort || that_present_securePort) ||
                this_present_securePort && that_present_securePort &&
                        this.securePort == other.securePort;
    }

    @Override
    public int hashCode() {
        // Each field adds its presence flag and, only if present, its value, in the same order as
        // equals, so equal Routes produce equal hashes.
        HashCodeBuilder builder = new HashCodeBuilder();
        boolean present_hardwareAddr = this.hardwareAddr != null;
        builder.append(present_hardwareAddr);
        if (present_hardwareAddr) {
            builder.append(this.hardwareAddr);
        }
        boolean present_ipv4 = this.ipv4 != null;
        builder.append(present_ipv4);
        if (present_ipv4) {
            builder.append(this.ipv4);
        }
        boolean present_ipv6 = this.ipv6 != null;
        builder.append(present_ipv6);
        if (present_ipv6) {
            builder.append(this.ipv6);
        }
        boolean present_uri = this.uri != null;
        builder.append(present_uri);
        if (present_uri) {
            builder.append(this.uri);
        }
        boolean present_unsecurePort = this.__isset_vector[0];
        builder.append(present_unsecurePort);
        if (present_unsecurePort) {
            builder.append(this.unsecurePort);
        }
        boolean present_securePort = this.__isset_vector[1];
        builder.append(present_securePort);
        if (present_securePort) {
            builder.append(this.securePort);
        }
        return builder.toHashCode();
    }

    @Override
    public int compareTo(Object that) {
        // Objects of another class are ordered by class name; a null argument throws
        // NullPointerException from getClass.
        if (!Route.class.equals(that.getClass())) {
            return Route.class.getName().compareTo(that.getClass().getName());
        }
        Route other = (Route)that;
        int lastComparison = 0;
        // Presence is compared before value, with false before true, so a Route without
        // hardwareAddr sorts ahead of one that has it.
        lastComparison = TBaseHelper.compareTo((this.hardwareAddr != null), (other.hardwareAddr != null));
        if (lastComparison != 0) {
            return lastComparison;
        }
        // Presence is already equal at this point, so checking this side alone means both values
        // exist.
        if (this.hardwareAddr != null) {
            lastComparison = TBaseHelper.compareTo(this.hardwareAddr, other.hardwareAddr);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // ipv4, ipv6 and uri repeat the hardwareAddr steps, so earlier fields decide first: a
        // hardwareAddr of "a" sorts before "b" whatever the ipv4 values are.
        lastComparison = TBaseHelper.compareTo((this.ipv4 != null), (other.ipv4 != null));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.ipv4 != null) {
            lastComparison = TBaseHelper.compareTo(this.ipv4, other.ipv4);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo((this.ipv6 != null), (other.ipv6 != null));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.ipv6 != null) {
            lastComparison = TBaseHelper.compareTo(this.ipv6, other.ipv6);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo((this.uri != null), (other.uri != null));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.uri != null) {
            lastComparison = TBaseHelper.compareTo(this.uri, other.uri);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Ports use their flags for presence, so an unset port never takes part in ordering by
        // value.
        lastComparison = TBaseHelper.compareTo((this.__isset_vector[0]), (other.__isset_vector[0]));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[0]) {
            // Set ports order numerically, so 80 sorts before 443.
            lastComparison = TBaseHelper.compareTo(this.unsecurePort, other.unsecurePort);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = TBaseHelper.compareTo((this.__isset_vector[1]), (other.__isset_vector[1]));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (this.__isset_vector[1]) {
            lastComparison = TBaseHelper.compareTo(this.securePort, other.securePort);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Zero means every field matched in both presence and value, which agrees with equals for
        // two Routes.
        return 0;
    }

    /**
     * The setters are the way to make a port count; assigning securePort directly leaves its flag
     * false, and write then omits it.
     */
    public void setSecurePort(int securePort) {
        this.securePort = securePort;
        this.__isset_vector[1] = true;
    }

    /**
     * Sets flag 0, which equals, hashCode, compareTo, toString and write all check for
     * unsecurePort.
     */
    public void setUnsecurePort(int unsecurePort) {
        this.unsecurePort = unsecurePort;
        this.__isset_vector[0] = true;
    }

    /**
     * Reads fields until STOP, in any order. An id with the wrong type, or an unknown id, is
     * skipped, and fields that do not arrive keep their previous values.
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
                    if (field.type == TType.STRING) {
                        this.hardwareAddr = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.STRING) {
                        this.ipv4 = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 3:
                    if (field.type == TType.STRING) {
                        this.ipv6 = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 4:
                    if (field.type == TType.STRING) {
                        this.uri = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 5:
                    if (field.type == TType.I32) {
                        // A port flag is set only when an I32 actually arrives, so a port sent as
                        // 0 still counts as present.
                        this.unsecurePort = iprot.readI32();
                        this.__isset_vector[0] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 6:
                    if (field.type == TType.I32) {
                        this.securePort = iprot.readI32();
                        this.__isset_vector[1] = true;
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

    @Override
    public String toString(){
        // Only present fields appear, joined by ", ", with first suppressing the leading
        // separator. A Route with ipv4 "x" and securePort 443 prints Route(ipv4:x,
        // securePort:443).
        StringBuilder sb = new StringBuilder("Route(");
        boolean first = true;
        if(this.hardwareAddr != null){
            sb.append("hardwareAddr:");
            if (this.hardwareAddr == null) {
                sb.append("null");
            } else {
                sb.append(this.hardwareAddr);
            }
            first = false;
        }
        if(this.ipv4 != null){
            if(!first) sb.append(", ");
            sb.append("ipv4:");
            if (this.ipv4 == null) {
                sb.append("null");
            } else {
                sb.append(this.ipv4);
            }
            first = false;
        }
        if(this.ipv6 != null){
            if(!first) sb.append(", ");
            sb.append("ipv6:");
            if (this.ipv6 == null) {
                sb.append("null");
            } else {
                sb.append(this.ipv6);
            }
            first = false;
        }
        if(this.uri != null){
            if(!first) sb.append(", ");
            sb.append("uri:");
            if (this.uri == null) {
                sb.append("null");
            } else {
                sb.append(this.uri);
            }
            first = false;
        }
        // Ports are printed according to their flags, not their values, matching what write sends.
        if(this.__isset_vector[0]){
            if(!first) sb.append(", ");
            sb.append("unsecurePort:");
            sb.append(this.unsecurePort);
            first = false;
        }
        if(this.__isset_vector[1]){
            if(!first) sb.append(", ");
            sb.append("securePort:");
            sb.append(this.securePort);
            first = false;
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Fields go out in id order 1 to 6 and only when present, so a fresh reader leaves omitted
     * strings null and omitted port flags false.
     */
    public void write(TProtocol oprot) throws TException {
        ThriftArgsWriter.writeStructBegin("Route", oprot);
        if (this.hardwareAddr != null) {
            oprot.writeFieldBegin(HARDWARE_ADDR_FIELD);
            oprot.writeString(this.hardwareAddr);
            oprot.writeFieldEnd();
        }
        if (this.ipv4 != null) {
            oprot.writeFieldBegin(IPV4_FIELD);
            oprot.writeString(this.ipv4);
            oprot.writeFieldEnd();
        }
        if (this.ipv6 != null) {
            oprot.writeFieldBegin(IPV6_FIELD);
            oprot.writeString(this.ipv6);
            oprot.writeFieldEnd();
        }
        if (this.uri != null) {
            oprot.writeFieldBegin(URI_FIELD);
            oprot.writeString(this.uri);
            oprot.writeFieldEnd();
        }
        // An unset port is not written, even if its value is non-zero.
        if (this.__isset_vector[0]) {
            oprot.writeFieldBegin(UNSECURE_PORT_FIELD);
            oprot.writeI32(this.unsecurePort);
            oprot.writeFieldEnd();
        }
        if (this.__isset_vector[1]) {
            oprot.writeFieldBegin(SECURE_PORT_FIELD);
            oprot.writeI32(this.securePort);
            oprot.writeFieldEnd();
        }
        // The stop marker ends the struct, and read breaks out of its loop when it reaches it.
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

}
