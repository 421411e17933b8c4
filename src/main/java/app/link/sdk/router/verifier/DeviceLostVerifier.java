/*
 * Declares a known device lost when none of its explorers can reach it.
 */
package app.link.sdk.router.verifier;

import discovery.rpc.Device;
import router.DiscoveryManager;
import router.Explorer;

/**
 * A known device that no explorer reaches any more is lost.
 */
public class DeviceLostVerifier extends DeviceVerifier {

    public DeviceLostVerifier(DiscoveryManager manager) {
        super(manager, "DeviceLostVerifier");
    }

    @Override
    public void verify(Device device) {
        // Holds the last explorer that failed, and the loss is reported on it. If explorers A and
        // B both fail, deviceLost gets B.
        Explorer lostOn = null;
        for (Explorer explorer : manager.explorersFor(device)) {
            if (explorer.isReachable(device)) {
                return;
            }
            lostOn = explorer;
        }
        // A device with no explorers is left as it is.
        if (lostOn != null) {
            manager.deviceLost(device, lostOn);
        }
    }
}
