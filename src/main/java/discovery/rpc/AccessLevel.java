package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
* Thrift enum of the access bits of a service description (Description.accessLevel).
*/
public class AccessLevel implements TEnum, Serializable {

    /**
     * Reachable only from this device: the router refuses it to other devices.
     */
    public static final AccessLevel LOCAL_ONLY = new AccessLevel(2);

    public final int value;

    public AccessLevel(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
