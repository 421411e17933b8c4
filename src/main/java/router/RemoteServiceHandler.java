/*
 * Serves the device-services RPC calls for this device. Reads come from the registrar's device
 * store, discovery manager and exporter map. Reports of other devices' services go to the
 * discovery manager, with the explorer resolved by explorerFor. getProcessor wraps this object in
 * a RemoteServiceProcessor, so each call the processor decodes lands on a method here. User
 * listeners live in the registrar's registration store, which is a concurrent set.
 */
package router;

import app.connection.TransportUtils;
import app.link.sdk.platform.service.ServiceBase;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceList;
import discovery.rpc.RemoteServiceProcessor;
import discovery.rpc.DiscoveryResult;
import discovery.rpc.Listener;
import discovery.rpc.RemoteServiceApi;

import java.util.Collections;
import java.util.List;

import org.apache.thrift.TProcessor;

/**
 * The device-services system service: other devices read this device and its services from the
 * registrar's stores, and tell it of their own.
 */
public class RemoteServiceHandler extends ServiceBase implements RemoteServiceApi {
    public final RegistrarService registrar;

    public RemoteServiceHandler(RegistrarService registrar) {
        this.registrar = registrar;
    }

    @Override
    public Object asObject() {
        return this;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class[] { RemoteServiceApi.class };
    }

    @Override
    public TProcessor getProcessor() {
        return new RemoteServiceProcessor<RemoteServiceApi>(this);
    }

    @Override
    public Description getRegistrarDescription() {
        return InetExplorer.DEVICE_SERVICES;
    }

    /**
     * Looks the id up in the discovery manager, and when that gives null it falls back to the
     * first explorer the manager lists. If the manager lists none, iterator().next() throws
     * NoSuchElementException.
     */
    public Explorer explorerFor(String explorerId) {
        Explorer explorer = registrar.discoveryManager.explorer(explorerId);
        return explorer != null ? explorer : registrar.discoveryManager.getExplorers().iterator().next();
    }

    @Override
    public void registerUserListener(Listener listener, boolean returnUserInfo) {
        registrar.registrationStore.userListeners.add(listener);
    }

    @Override
    public void deregisterUserListener(Listener listener) {
        registrar.registrationStore.userListeners.remove(listener);
    }

    @Override
    public DiscoveryResult getCurrentUserInfo(boolean returnUserInfo) {
        return new DiscoveryResult();
    }

    @Override
    public DeviceServiceList getDeviceServices() {
        return registrar.discoveryManager.localServices();
    }

    @Override
    public DeviceServiceList getDeviceServicesBySid(String sid) {
        // The answer always names the local device with full info. Its list holds this one
        // service, or is empty when the device store has no such sid under the local device id.
        Description service = getLocalService(sid);
        return new DeviceServiceList(TransportUtils.getLocalDevice(true),
                service == null ? Collections.<Description>emptyList() : Collections.singletonList(service));
    }

    @Override
    public Description getLocalService(String sid) {
        return registrar.deviceStore.getService(TransportUtils.getLocalDeviceId(), sid);
    }

    @Override
    public DeviceServiceList exchangeDeviceServices(DeviceServiceList deviceServices, String explorerId) {
        // A null list is skipped, but the caller still gets this device's services back, so the
        // exchange then works as a plain read.
        if (deviceServices != null) {
            registrar.discoveryManager.servicesFound(deviceServices.device, deviceServices.services, explorerFor(explorerId));
        }
        return getDeviceServices();
    }

    @Override
    public void remoteServicesFound(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
        registrar.discoveryManager.servicesFound(remoteDevice, serviceDescriptions, explorerFor(explorerId));
    }

    @Override
    public void remoteServicesLost(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
        registrar.discoveryManager.servicesLost(remoteDevice, serviceDescriptions, explorerFor(explorerId));
    }

    @Override
    public Listener getDataExporterFor(String dataProvider) {
        Description exporter = RegistrarStore.getInstance().exporterByProvider.get(dataProvider);
        // Gives null when no exporter is stored for the provider; otherwise the exporter is
        // wrapped in a Listener on the local device.
        return exporter == null ? null : new Listener(TransportUtils.getLocalDevice(true), exporter);
    }

    @Override
    public Device getFullDeviceInfo() {
        return TransportUtils.getLocalDevice(true);
    }
}
