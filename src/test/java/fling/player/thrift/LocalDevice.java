package fling.player.thrift;

import app.cache.transport.CacheTransport;
import app.cache.transport.CacheTransportFactory;
import app.connection.TransportUtils;
import core.ServiceManager;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: this process's device, and a registrar on its cache channel that lists the services
 * registered with it.
 */
final class LocalDevice {
    static final List<Description> services = new CopyOnWriteArrayList<>();

    static Device setUp() {
        Device local = new Device();
        local.uuid = "controller-1";
        local.name = "controller";
        local.setType(1);
        ServiceManager manager = ServiceManager.getInstance();
        manager.localDevice = local;
        manager.transportFactories.put("cache", new CacheTransportFactory());
        CacheTransport.registry.put(TransportUtils.REGISTRAR_SID, Proxy.newProxyInstance(LocalDevice.class.getClassLoader(),
                new Class<?>[]{DeviceServiceIface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("findServiceByFilter")) {
                        services.add((Description) args[0]);
                    }
                    return method.getName().equals("getServicesOf") ? services : null;
                }));
        return local;
    }

    static void tearDown() {
        services.clear();
        CacheTransport.registry.clear();
        ServiceManager.getInstance().transportFactories.clear();
    }
}
