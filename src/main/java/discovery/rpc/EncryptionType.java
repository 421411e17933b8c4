package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
* Thrift enum of the encryption and authentication modes of a connection.
*/
public class EncryptionType implements TEnum, Serializable {

    /**
     * The values 1, 2, 4 and 8 are separate bits. AUTHENTICATED_EXTERNAL_ENCRYPTION is 9, which is
     * 8 | 1, meaning AUTHENTICATED combined with EXTERNAL_ENCRYPTION.
     */
    public static final EncryptionType NO_ENCRYPTION = new EncryptionType(0);
    public static final EncryptionType EXTERNAL_ENCRYPTION = new EncryptionType(1);
    public static final EncryptionType SERVICE_ENCRYPTION = new EncryptionType(2);
    public static final EncryptionType INTERNAL_ENCRYPTION = new EncryptionType(4);
    public static final EncryptionType AUTHENTICATED = new EncryptionType(8);
    public static final EncryptionType AUTHENTICATED_EXTERNAL_ENCRYPTION = new EncryptionType(9);

    public final int value;

    /**
     * Any int can be wrapped, including values not listed above. Such instances are distinct
     * objects from the constants, so compare them by value.
     */
    public EncryptionType(int value) {
        this.value = value;
    }

    /**
     * Get the integer value of this enum value.
     */
    @Override
    public int getValue() {
        return value;
    }

    /**
     * Find the enum value by its name.
     *
     * @return null if the name is not found.
     */
    public static EncryptionType findByName(String name) {
        // The match is exact and case-sensitive. A null or unknown name falls through and returns
        // null.
        if ("NO_ENCRYPTION".equals(name)) return NO_ENCRYPTION;
        if ("EXTERNAL_ENCRYPTION".equals(name)) return EXTERNAL_ENCRYPTION;
        if ("SERVICE_ENCRYPTION".equals(name)) return SERVICE_ENCRYPTION;
        if ("INTERNAL_ENCRYPTION".equals(name)) return INTERNAL_ENCRYPTION;
        if ("AUTHENTICATED".equals(name)) return AUTHENTICATED;
        if ("AUTHENTICATED_EXTERNAL_ENCRYPTION".equals(name)) return AUTHENTICATED_EXTERNAL_ENCRYPTION;
        return null;
    }

}
