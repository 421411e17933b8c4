package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

/**
 * Reply of exchangeDeviceServices; RemoteServiceProcessor writes success with this id 0 struct
 * descriptor.
 */
public final class ExchangeDeviceServicesResult implements Serializable {
    public static final TField SUCCESS_FIELD_DESC;
    public DeviceServiceList success;

    static {
        SUCCESS_FIELD_DESC = new TField("success", TType.STRUCT, (short) 0);
    }
}
