package router;

import discovery.rpc.Description;
import discovery.rpc.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A device the registrar knows and its services by sid. A lost device stays known, unavailable
 * and without services.
 */
public class DeviceEntry {
    public Device device;
    public final Map<String, Description> services = new LinkedHashMap<String, Description>();
    public boolean available = true;

    public DeviceEntry(Device device) {
        this.device = device;
    }

    public synchronized List<Description> getServices() {
        return new ArrayList<Description>(services.values());
    }

    public synchronized boolean isAvailable() {
        return available;
    }

    /**
     * A copy of the device; null when it must be available and is not.
     */
    public synchronized Device availableDevice(boolean requireAvailable) {
        return requireAvailable && !available ? null : toDevice();
    }

    public synchronized Device toDevice() {
        return new Device(device);
    }
}
