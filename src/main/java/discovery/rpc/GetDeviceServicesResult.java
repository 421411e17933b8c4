/*
 * Carries a DeviceServiceList result in field id 0, Thrift's return-value slot, as a struct (type
 * 12).
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

@SuppressWarnings("serial")
public final class GetDeviceServicesResult implements Serializable {

  public static final TField successField = new TField("success", (byte) 12, (short) 0);

  public DeviceServiceList success;

}
