package router;

import discovery.rpc.Device;

/**
 * Finds devices on one channel and exchanges service lists with them for the DiscoveryManager.
 */
public interface Explorer {
    String getName();

    String getChannel();

    void start();

    /**
     * Ends a running search; wait: until it has ended.
     */
    void stop(boolean wait);

    /**
     * Forgets what the explorer learnt, so devices are looked up again.
     */
    void reset();

    /**
     * Looks for devices in the background; the manager hears of each one and of the end.
     */
    void search();

    void cancelSearch();

    /**
     * Discoverable: the known devices get this device's services; otherwise they are told the
     * services are gone.
     */
    void setDiscoverable(boolean discoverable);

    /**
     * Sends this device's services to device and records the device's own; false when it can't
     * be reached.
     */
    boolean exchange(Device device);

    boolean isReachable(Device device);
}
