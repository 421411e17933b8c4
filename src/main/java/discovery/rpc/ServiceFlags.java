package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TEnum;

/**
* Thrift enum of the flag bits of a service description (Description.flags).
*/
public class ServiceFlags implements TEnum, Serializable {

    /**
     * Only devices this device has discovered may connect.
     */
    public static final ServiceFlags SYMMETRIC_DISCOVERY = new ServiceFlags(1);
    /**
     * Other apps may ask for a direct connection to the service.
     */
    public static final ServiceFlags DIRECT_APP_CONNECTION = new ServiceFlags(2);

    public final int value;

    public ServiceFlags(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }
}
