/*
 * Holds the five arguments of a registerCallback call and decodes them from a Thrift protocol
 * stream. A null string field means that field was not received. The primitive fields cannot be
 * null, so each one has a flag in isSet that records whether a value actually arrived. The full
 * constructor sets all three flags, while read sets a flag only for a field it decoded.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class RegisterCallbackArgs implements Serializable {
    public static final TField CB_ID_PREFIX_FIELD_DESC;
    public static final TField INTERNAL_TRANSPORT_FIELD_DESC;
    public static final TField ACCESS_LEVEL_FIELD_DESC;
    public static final TField VERSION_FIELD_DESC;
    public static final TField SECURITY_FIELD_DESC;
    // Which primitive fields were read: accessLevel, version, security.
    public boolean[] isSet;
    public String cbIdPrefix;
    public String internalTransport;
    public int accessLevel;
    public short version;
    public int security;

    static {
        CB_ID_PREFIX_FIELD_DESC = new TField("cbIdPrefix", TType.STRING, (short) 1);
        INTERNAL_TRANSPORT_FIELD_DESC = new TField("internalTransport", TType.STRING, (short) 2);
        ACCESS_LEVEL_FIELD_DESC = new TField("accessLevel", TType.I32, (short) 3);
        VERSION_FIELD_DESC = new TField("version", TType.I16, (short) 4);
        SECURITY_FIELD_DESC = new TField("security", TType.I32, (short) 5);
    }

    public RegisterCallbackArgs() {
        // Index 0 is accessLevel, 1 is version and 2 is security. The order must match the indexes
        // used in read and in the full constructor.
        isSet = new boolean[3];
    }

    /**
     * For example, a stream that holds only field 4 as an I16 with value 2 leaves version 2 and
     * isSet {false, true, false}. In that case accessLevel and security stay 0 and are not marked
     * as set.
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
                    if (field.type != TType.STRING) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        cbIdPrefix = iprot.readString();
                        break;
                    }
                case 2:
                    if (field.type != TType.STRING) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        internalTransport = iprot.readString();
                        break;
                    }
                case 3:
                    // The field must arrive as I32. If field 3 arrives as I16, it is skipped and
                    // isSet[0] stays false, which a reader can tell apart from a real 0.
                    if (field.type != TType.I32) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        accessLevel = iprot.readI32();
                        isSet[0] = true;
                        break;
                    }
                case 4:
                    if (field.type != TType.I16) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        version = iprot.readI16();
                        isSet[1] = true;
                        break;
                    }
                case 5:
                    if (field.type != TType.I32) {
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                    } else {
                        security = iprot.readI32();
                        isSet[2] = true;
                        break;
                    }
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            // Runs after every field, including skipped ones, so the begin and end calls stay
            // paired.
            iprot.readFieldEnd();
        }
    }

    /**
     * The caller supplies every primitive value here, so all three isSet flags are set to true.
     */
    public RegisterCallbackArgs(String cbIdPrefix, String internalTransport, int accessLevel, short version, int security) {
        this();
        this.cbIdPrefix = cbIdPrefix;
        this.internalTransport = internalTransport;
        this.accessLevel = accessLevel;
        this.isSet[0] = true;
        this.version = version;
        this.isSet[1] = true;
        this.security = security;
        this.isSet[2] = true;
    }
}
