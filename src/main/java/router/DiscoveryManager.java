/*
 * Keeps the explorers by name and drives them: start, discoverability, search and cancel. Only the
 * inet explorer is created here. Explorers report back through servicesFound, servicesLost,
 * deviceLost and searchComplete. These update the DeviceStore while holding the store's lock and
 * then the entry's lock. They notify the registrar's listeners of each added or removed service
 * only after both locks are released. ServiceExchangeTask skips an exchange when the device's
 * service digest already matches what the store holds.
 */
package router;

import app.connection.Log2;
import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import app.link.sdk.router.verifier.ConnectivityVerifier;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceList;
import discovery.rpc.DiscoveryService;
import discovery.rpc.Route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;

/**
 * The registrar's discovery: its explorers, the devices they find (kept in the registrar's
 * DeviceStore) and the registrar listeners told of each service found or lost.
 */
public class DiscoveryManager {
    private static final String TAG = "DiscoveryManager";

    public final RegistrarService registrar;
    public final DeviceStore deviceStore;
    /**
     * Receives a copy of every device recorded by servicesFound.
     */
    public final DiscoveryManager2 discoveryManager2 = new DiscoveryManager2();
    public final ConnectivityVerifier connectivityVerifier;
    public final Map<String, Explorer> explorers = new LinkedHashMap<String, Explorer>();

    public DiscoveryManager(RegistrarService registrar, CallbackRouter callbackRouter) {
        this.registrar = registrar;
        this.deviceStore = registrar.deviceStore;
        this.connectivityVerifier = new ConnectivityVerifier(this);
        Explorer inet = new InetExplorer(this);
        explorers.put(inet.getName(), inet);
    }

    public void startDiscovery() {
        for (Explorer explorer : explorers.values()) {
            explorer.start();
        }
        connectivityVerifier.start();
    }

    /**
     * Sets every explorer discoverable; the inet explorer then exchanges services with each
     * configured peer in the background.
     */
    public void announce(boolean force) {
        for (Explorer explorer : explorers.values()) {
            explorer.setDiscoverable(true);
        }
    }

    /**
     * Null or empty ids mean every explorer. An unknown id throws from toExplorers before any
     * search has started.
     */
    public void searchAll(List<String> explorerIds, boolean force) {
        for (Explorer explorer : toExplorers(explorerIds)) {
            explorer.search();
        }
    }

    public void cancelSearch(List<String> explorerIds) {
        for (Explorer explorer : toExplorers(explorerIds)) {
            explorer.cancelSearch();
        }
    }

    public void verifyDevices(List<Device> devices) {
        connectivityVerifier.verify(devices);
    }

    public void setDiscoverable(Map<Explorer, Boolean> changes, String reason) {
        Log2.debug(TAG, reason + ": " + changes.size() + " explorers", null);
        for (Map.Entry<Explorer, Boolean> change : changes.entrySet()) {
            change.getKey().setDiscoverable(change.getValue());
        }
    }

    /**
     * The explorers with the discoverability each should get.
     */
    public Map<Explorer, Boolean> buildSet(Collection<Explorer> explorers, boolean discoverable) {
        Map<Explorer, Boolean> changes = new LinkedHashMap<Explorer, Boolean>();
        for (Explorer explorer : explorers) {
            changes.put(explorer, discoverable);
        }
        return changes;
    }

    /**
     * All explorers for no ids; an unknown id is an IllegalStateException.
     */
    public List<Explorer> toExplorers(List<String> explorerIds) {
        // An empty id list selects every explorer, the same as null.
        if (explorerIds == null || explorerIds.isEmpty()) {
            return new ArrayList<Explorer>(explorers.values());
        }
        List<Explorer> result = new ArrayList<Explorer>();
        for (String id : explorerIds) {
            Explorer explorer = explorers.get(id);
            if (explorer == null) {
                // The whole list is checked first, so a request with one bad id acts on no
                // explorer.
                throw new IllegalStateException("No explorer " + id);
            }
            result.add(explorer);
        }
        return result;
    }

    public Collection<Explorer> getExplorers() {
        return explorers.values();
    }

    public Set<Explorer> explorersForChannel(String channel) {
        Set<Explorer> result = new LinkedHashSet<Explorer>();
        for (Explorer explorer : explorers.values()) {
            if (explorer.getChannel().equals(channel)) {
                result.add(explorer);
            }
        }
        return result;
    }

    public List<String> explorerNames() {
        return new ArrayList<String>(explorers.keySet());
    }

    public Explorer explorer(String name) {
        return explorers.get(name);
    }

    /**
     * The explorers of the channels device has routes on.
     */
    public Set<Explorer> explorersFor(Device device) {
        Set<Explorer> result = new LinkedHashSet<Explorer>();
        // A device without routes yields an empty set; the LinkedHashSet keeps an explorer once
        // even when several routes name its channel.
        if (device.routes != null) {
            for (String channel : device.routes.keySet()) {
                result.addAll(explorersForChannel(channel));
            }
        }
        return result;
    }

    public DeviceServiceList localServices() {
        return new DeviceServiceList(TransportUtils.getLocalDevice(true), deviceStore.getAllServices());
    }

    /**
     * The known device reached at route on channel, or null.
     */
    public Device deviceAt(String channel, Route route) {
        // Holds the store's lock for the whole walk, as DeviceStore requires, so entries cannot
        // change underneath it.
        synchronized (deviceStore) {
            for (DeviceEntry entry : deviceStore.entries.values()) {
                Device device = entry.toDevice();
                Route known = device.routes == null ? null : device.routes.get(channel);
                if (known != null && route.unsecurePort == known.unsecurePort
                        && route.ipv4 != null && route.ipv4.equals(known.ipv4) && !TransportUtils.isLocalDevice(device)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Records the services device has now; listeners hear of the ones added and removed.
     */
    public void servicesFound(final Device device, List<Description> services, Explorer explorer) {
        // The store is keyed by uuid, so devices without one are ignored, and so is this device.
        if (device == null || device.uuid == null || TransportUtils.isLocalDevice(device)) {
            return;
        }
        List<Description> added = new ArrayList<Description>();
        List<Description> removed;
        synchronized (deviceStore) {
            DeviceEntry entry = deviceStore.entries.get(device.uuid);
            if (entry == null) {
                entry = new DeviceEntry(device);
                deviceStore.entries.put(device.uuid, entry);
            }
            synchronized (entry) {
                // Replacing the stored device with a new copy picks up changed routes and marks
                // the device available again.
                entry.device = new Device(device);
                entry.available = true;
                // Every old service starts out as removed, and each incoming one that equals an
                // old one is taken off that list; the rest are added. With old {a,b} and new
                // {b,c}, c is added and a is removed, while b is unchanged and not announced.
                removed = new ArrayList<Description>(entry.services.values());
                entry.services.clear();
                if (services != null) {
                    for (Description service : services) {
                        entry.services.put(service.sid, service);
                        if (!removed.remove(service)) {
                            added.add(service);
                        }
                    }
                }
            }
        }
        // The callbacks below run outside the store and entry locks, so remote listener calls
        // never hold them.
        discoveryManager2.deviceFound(device);
        final String explorerId = explorer.getName();
        // Listeners hear of added services before removed ones.
        for (final Description service : added) {
            registrar.invokeCallbacks(DiscoveryService.class, new ServiceConnection.ClientCallback<DiscoveryService.DiscoveryHandler>() {
                @Override
                public void onClient(DiscoveryService.DiscoveryHandler handler) throws TException {
                    handler.serviceAdded(device, service, explorerId);
                }

                @Override
                public void onError(int code) {
                    Log2.error(TAG, "Failed to connect to callback: " + code, null);
                }
            });
        }
        for (Description service : removed) {
            registrar.invokeServiceRemovedCallback(explorer, service, device);
        }
    }

    /**
     * Only services the store actually held are reported; the device's availability is unchanged.
     * An unknown uuid makes removeService return null for each service, so nothing is announced.
     */
    public void servicesLost(Device device, List<Description> services, Explorer explorer) {
        List<Description> removed = new ArrayList<Description>();
        for (Description service : services) {
            Description known = deviceStore.removeService(device.uuid, service.sid);
            if (known != null) {
                removed.add(known);
            }
        }
        for (Description service : removed) {
            registrar.invokeServiceRemovedCallback(explorer, service, device);
        }
    }

    /**
     * The device no longer answers: it stays known, unavailable and without services.
     */
    public void deviceLost(Device device, Explorer explorer) {
        List<Description> removed;
        synchronized (deviceStore) {
            DeviceEntry entry = deviceStore.entries.get(device.uuid);
            // Unknown devices and this device are ignored.
            if (entry == null || TransportUtils.isLocalDevice(device)) {
                return;
            }
            synchronized (entry) {
                // The entry is kept, so the device stays known with its last routes.
                entry.available = false;
                removed = new ArrayList<Description>(entry.services.values());
                entry.services.clear();
            }
        }
        Log2.info(TAG, "Device lost: " + TransportUtils.describeDevice(device), null);
        for (Description service : removed) {
            registrar.invokeServiceRemovedCallback(explorer, service, device);
        }
    }

    public void searchComplete(Explorer explorer) {
        final String explorerId = explorer.getName();
        registrar.invokeCallbacks(DiscoveryService.class, new ServiceConnection.ClientCallback<DiscoveryService.DiscoveryHandler>() {
            @Override
            public void onClient(DiscoveryService.DiscoveryHandler handler) throws TException {
                handler.searchComplete(explorerId);
            }

            @Override
            public void onError(int code) {
                Log2.error(TAG, "Failed to connect to callback: " + code, null);
            }
        });
    }

    /**
     * Exchanges services with a device that connected to this one, unless the digest of its
     * services (serviceHash) shows they are already known.
     */
    public class ServiceExchangeTask implements Runnable {
        public final Device device;
        public final Explorer explorer;
        public final String serviceHash;
        public final Runnable done;

        public ServiceExchangeTask(Device device, Explorer explorer, String serviceHash, String channel, Runnable done) {
            this.device = device;
            this.explorer = explorer;
            this.serviceHash = serviceHash;
            this.done = done;
        }

        @Override
        public void run() {
            // An exchange happens when the device is unknown, when no digest was sent, or when the
            // digest differs from describeAll of the stored services. done runs afterward in each
            // of these cases, whatever exchange returned.
            Device known = deviceStore.getDevice(device.uuid, false);
            if (known == null || serviceHash == null
                    || !serviceHash.equals(DeviceStore.describeAll(deviceStore.getServicesFor(device.uuid)))) {
                explorer.exchange(device);
            }
            if (done != null) {
                done.run();
            }
        }
    }
}
