package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

/**
 * Same shape as GetDeviceServicesResult: a DeviceServiceList in field 0, the return-value slot.
 */
@SuppressWarnings("serial")
public final class GetDeviceServicesBySidResult implements Serializable {

  public static final TField successField = new TField("success", (byte) 12, (short) 0);

  public DeviceServiceList success;

}
