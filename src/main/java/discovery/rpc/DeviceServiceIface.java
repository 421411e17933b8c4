/*
 * Declares the device and service discovery operations that an implementation provides. They cover
 * registering and deregistering services, data exporters and callback listeners, searching through
 * explorers given by id, listing devices, services and explorers, and looking up connection
 * details.
 */
package discovery.rpc;

import java.util.List;

import org.apache.thrift.TException;

public interface DeviceServiceIface {

    /**
     * The Listener returned here is the same type that deregisterCallback, addRegistrarListener
     * and removeRegistrarListener take as their argument.
     */
    Listener registerCallback(String cbIdPrefix, String internalTransport, int accessLevel, short version, int security);

    void removeRegistrarListener(Listener cb);

    /**
     * Only the methods that declare TException can pass that checked exception to callers;
     * implementations of the other methods must handle it themselves.
     */
    void cancelSearch(List<String> explorerIds) throws TException;

    void searchAll(Description description, List<String> explorerIds, boolean accountOnly) throws TException;

    List<Description> getLocalRegisteredServices();

    void deregisterDataExporter(Description dataExporter);

    void deregisterService(Description description);

    List<Description> getServicesByDevice(Device device);

    void registerDataExporter(Description dataExporter, List<String> supportedServices);

    List<Device> getDevicesAndAllExplorerRoutes();

    List<Device> getKnownDevices(DescriptionFilter filter);

    Device getDevice(String uuid) throws TException;

    void verifyConnectivity(List<Device> devices);

    String getAppId(String sid) throws TException;

    ConnectionInfo getConnectionInfo(String uuid) throws TException;

    /**
     * Has the same parameter and return types as getConnectionInfo.
     */
    ConnectionInfo getConnectionInfo2(String uuid) throws TException;

    void setDiscoverable(boolean discoverable, int timeout, List<String> explorerIds) throws TException;

    void whisperlinkConsumerInit(String appId);

    Description registerService(Description description, List<String> internalTransports) throws TException;

    List<Description> getFilteredServices(DescriptionFilter filter) throws TException;

    List<String> getAvailableExplorers();

    void search(Description description, List<String> explorerIds) throws TException;

    List<DeviceServiceList> getAllServices();

    void deregisterCallback(Listener cb);

    void addRegistrarListener(Listener cb);

    void clearDiscoveredCache();
}
