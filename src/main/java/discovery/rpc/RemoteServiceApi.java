package discovery.rpc;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Only exchangeDeviceServices declares TException. RemoteServiceClient throws it from the other
 * methods as well, without declaring it.
 */
public interface RemoteServiceApi {
    public void registerUserListener(Listener listener, boolean ignoreLocal);

    public DiscoveryResult getCurrentUserInfo(boolean ignoreCache);

    public DeviceServiceList getDeviceServices();

    public void remoteServicesFound(Device remoteDevice, List<Description> serviceDescriptions, String explorerId);

    public Description getLocalService(String sid);

    public DeviceServiceList getDeviceServicesBySid(String sid);

    public DeviceServiceList exchangeDeviceServices(DeviceServiceList deviceServices, String explorerId) throws TException;

    public void remoteServicesLost(Device remoteDevice, List<Description> serviceDescriptions, String explorerId);

    public void deregisterUserListener(Listener listener);

    public Listener getDataExporterFor(String searchString);

    public Device getFullDeviceInfo();
}
