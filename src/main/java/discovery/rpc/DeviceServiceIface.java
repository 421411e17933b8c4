package discovery.rpc;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Only the methods that declare TException can fail with a checked Thrift error. The others
 * declare no checked exception, so their callers need no TException handling.
 */
public interface DeviceServiceIface {

    Listener registerCallback(String cbIdPrefix, String internalTransport, int accessLevel, short version, int security);

    void unregisterCallback(Listener cb);

    void refreshServices(List<String> sids) throws TException;

    void updateServices(Description service, List<String> filters, boolean add) throws TException;

    List<Description> getServices();

    void addService(Description service);

    void removeService(Description service);

    List<Description> getServicesOf(Device device);

    void updateServicesOf(Description service, List<String> sids);

    List<Device> getDevices();

    List<Device> findDevices(DescriptionFilter filter);

    Device getDevice(String sid) throws TException;

    void setDevices(List<Device> devices);

    String getDeviceId(String name) throws TException;

    ConnectionInfo getDeviceInfo(String sid) throws TException;

    ConnectionInfo getDeviceInfoByName(String name) throws TException;

    void setServiceState(boolean enable, int state, List<String> sids) throws TException;

    void removeDevice(String name);

    Description findServiceByFilter(Description service, List<String> filters) throws TException;

    List<Description> findServices(DescriptionFilter filter) throws TException;

    List<String> getExplorerIds();

    void updateDeviceServices(Description service, List<String> sids) throws TException;

    List<DeviceServiceList> getAllServices();

    void registerListener(Listener cb);

    void removeListener(Listener cb);

    void shutdown();
}
