package router;

import app.connection.TransportUtils;
import discovery.rpc.Description;
import discovery.rpc.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The devices the registrar knows, this one included, with their services. Callers lock the store
 * itself around walks over entries.
 */
public class DeviceStore {
    public final Map<String, DeviceEntry> entries = new HashMap<String, DeviceEntry>();

    public synchronized Device toDevice(Map.Entry<String, DeviceEntry> entry, boolean withRoutes) {
        return getDevice(entry.getKey(), withRoutes);
    }

    public synchronized Device getDevice(String uuid, boolean withRoutes) {
        DeviceEntry entry = uuid == null ? null : entries.get(uuid);
        if (entry == null) {
            return null;
        }
        Device device = entry.toDevice();
        if (!withRoutes) {
            device.routes = null;
        }
        return device;
    }

    public synchronized Description getService(String uuid, String sid) {
        DeviceEntry entry = uuid == null ? null : entries.get(uuid);
        if (entry == null) {
            return null;
        }
        synchronized (entry) {
            return entry.services.get(sid);
        }
    }

    /**
     * Adds the service to the device's entry, creating it; the device becomes available.
     */
    public synchronized void addService(Description service, Device device) {
        DeviceEntry entry = entries.get(device.uuid);
        if (entry == null) {
            entry = new DeviceEntry(new Device(device));
            entries.put(device.uuid, entry);
        }
        synchronized (entry) {
            entry.available = true;
            entry.services.put(service.sid, service);
        }
    }

    public synchronized Description removeService(String uuid, String sid) {
        DeviceEntry entry = uuid == null ? null : entries.get(uuid);
        if (entry == null) {
            return null;
        }
        synchronized (entry) {
            return entry.services.remove(sid);
        }
    }

    /**
     * The services of this device.
     */
    public synchronized List<Description> getAllServices() {
        return getServicesFor(TransportUtils.getLocalDeviceId());
    }

    /**
     * A copy the caller may change; empty for an unknown device.
     */
    public synchronized List<Description> getServicesFor(String uuid) {
        DeviceEntry entry = uuid == null ? null : entries.get(uuid);
        return entry == null ? new ArrayList<Description>() : entry.getServices();
    }

    /**
     * The services that can be reached on device from this one.
     */
    public static List<Description> filterByDevice(List<Description> services, Device device) {
        boolean sameDevice = TransportUtils.isSeenFromThisDevice(device);
        List<Description> result = new ArrayList<Description>(services.size());
        for (Description service : services) {
            if (TransportUtils.isAccessible(service, sameDevice)) {
                result.add(service);
            }
        }
        return result;
    }

    /**
     * A digest of the services' sids and versions; two devices' lists digest alike when they
     * hold the same services.
     */
    public static String describeAll(List<Description> services) {
        TreeSet<String> names = new TreeSet<String>();
        for (Description service : services) {
            names.add(service.sid + ":" + service.version);
        }
        return Integer.toHexString(names.toString().hashCode());
    }
}
