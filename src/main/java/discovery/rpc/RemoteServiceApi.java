/*
 * Declares the remote calls for listener registration, found and lost service reports, lookups by
 * sid, service-list exchange, and device and user info. RemoteServiceClient implements each one as
 * a blocking Thrift call.
 */
package discovery.rpc;

import java.util.List;

import org.apache.thrift.TException;

public interface RemoteServiceApi {
    public void registerUserListener(Listener listener, boolean returnUserInfo);

    public DiscoveryResult getCurrentUserInfo(boolean returnUserInfo);

    public DeviceServiceList getDeviceServices();

    public void remoteServicesFound(Device remoteDevice, List<Description> serviceDescriptions, String explorerId);

    public Description getLocalService(String sid);

    public DeviceServiceList getDeviceServicesBySid(String sid);

    /**
     * Only this method declares the checked TException.
     */
    public DeviceServiceList exchangeDeviceServices(DeviceServiceList deviceServices, String explorerId) throws TException;

    public void remoteServicesLost(Device remoteDevice, List<Description> serviceDescriptions, String explorerId);

    public void deregisterUserListener(Listener listener);

    public Listener getDataExporterFor(String dataProvider);

    public Device getFullDeviceInfo();
}
