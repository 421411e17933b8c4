/*
 * Holds the set of tracked channels, starting as "inet" and "cloud", and a cache from uuid to the
 * last copy found of each device. deviceFound stores a fresh copy, replacing any earlier one for
 * the same uuid. updateChannels prunes every cached device that has no route on a tracked channel.
 * Changes to the cache happen under deviceCache.lock.
 */
package router;

import discovery.rpc.Device;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The channels discovery tracks and the last seen copy of each device found on them (read by
 * getConnectionInfo2).
 */
public class DiscoveryManager2 {
    public final Object lock = new Object();
    public final Set<String> channels = new HashSet<String>();
    public final DeviceCache deviceCache = new DeviceCache();

    public static class DeviceCache {
        public final Object lock = new Object();
        public final Map<String, CachedDevice> devices = new HashMap<String, CachedDevice>();

        public static class CachedDevice {
            public final Device device;

            public CachedDevice(Device device) {
                this.device = device;
            }
        }
    }

    public DiscoveryManager2() {
        channels.add("inet");
        channels.add("cloud");
    }

    public void deviceFound(Device device) {
        synchronized (deviceCache.lock) {
            // A new Device built from the argument is cached, and it replaces any earlier entry
            // for the same uuid.
            deviceCache.devices.put(device.uuid, new DeviceCache.CachedDevice(new Device(device)));
        }
    }

    /**
     * Drops the cached devices with no route on a tracked channel.
     */
    public void updateChannels() {
        synchronized (deviceCache.lock) {
            Iterator<DeviceCache.CachedDevice> iterator = deviceCache.devices.values().iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next().device;
                boolean tracked = false;
                if (device.routes != null) {
                    for (String channel : device.routes.keySet()) {
                        // With tracked {inet, cloud}, a device routed on {cloud, ble} is kept,
                        // while one routed only on {ble}, or with null routes, is removed.
                        tracked |= channels.contains(channel);
                    }
                }
                if (!tracked) {
                    iterator.remove();
                }
            }
        }
    }
}
