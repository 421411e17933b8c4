package discovery.rpc;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Only the methods that declare TException can fail with a checked Thrift error. The others
 * declare no checked exception, so their callers need no TException handling.
 */
public interface DeviceServiceIface {

    Callback registerCallback(String cbIdPrefix, String internalTransport, int accessLevel, short version, int security);

    void unregisterCallback(Callback cb);

    void refreshServices(List<String> sids) throws TException;

    void updateServices(RemoteService service, List<String> filters, boolean add) throws TException;

    List<RemoteService> getServices();

    void addService(RemoteService service);

    void removeService(RemoteService service);

    List<RemoteService> getServicesOf(Device device);

    void updateServicesOf(RemoteService service, List<String> sids);

    List<Device> getDevices();

    List<Device> findDevices(Filter filter);

    Device getDevice(String sid) throws TException;

    void setDevices(List<Device> devices);

    String getDeviceId(String name) throws TException;

    ConnectionInfo getDeviceInfo(String sid) throws TException;

    ConnectionInfo getDeviceInfoByName(String name) throws TException;

    void setServiceState(boolean enable, int state, List<String> sids) throws TException;

    void removeDevice(String name);

    RemoteService findServiceByFilter(RemoteService service, List<String> filters) throws TException;

    List<RemoteService> findServices(Filter filter) throws TException;

    List<String> getExplorerIds();

    void updateDeviceServices(RemoteService service, List<String> sids) throws TException;

    List<DeviceServices> getDeviceServiceList();

    void registerListener(Callback cb);

    void removeListener(Callback cb);

    void shutdown();
}
