/*
 * Sorts each device a caller passes in between two background verifiers. Devices the store lists
 * as available go to the one that checks for loss, and all others go to the one that looks for
 * them. start must run before verify is called.
 */
package app.link.sdk.router.verifier;

import discovery.rpc.Device;
import router.DiscoveryManager;

import java.util.List;

/**
 * Checks devices a caller could or could not reach: known available ones for loss, the others
 * for being found.
 */
public class ConnectivityVerifier {
    /**
     * Volatile, so verify on another thread sees the write made in start.
     */
    public volatile boolean running;
    public final DiscoveryManager manager;
    public final DeviceLostVerifier lostVerifier;
    public final DeviceFoundVerifier foundVerifier;

    public ConnectivityVerifier(DiscoveryManager manager) {
        this.manager = manager;
        this.lostVerifier = new DeviceLostVerifier(manager);
        this.foundVerifier = new DeviceFoundVerifier(manager);
    }

    /**
     * The flag check runs under the lock, so two callers can't both start the verifiers.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            lostVerifier.start();
            foundVerifier.start();
        }
    }

    public void verify(List<Device> devices) {
        if (!running) {
            throw new IllegalStateException("Connectivity verifier is stopped");
        }
        for (Device device : devices) {
            if (device == null) {
                continue;
            }
            // A device whose uuid is in the store and marked available goes to lostVerifier. An
            // unknown device, or a known one that isn't available, goes to foundVerifier. Null
            // entries are skipped.
            if (manager.deviceStore.getDevice(device.uuid, false) != null
                    && manager.deviceStore.entries.get(device.uuid).isAvailable()) {
                lostVerifier.add(device);
            } else {
                foundVerifier.add(device);
            }
        }
    }
}
