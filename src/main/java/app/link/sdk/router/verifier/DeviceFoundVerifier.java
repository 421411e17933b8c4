package app.link.sdk.router.verifier;

import discovery.rpc.Device;
import router.DiscoveryManager;
import router.Explorer;

/**
 * A device this one doesn't know is looked up on its routes' explorers.
 */
public class DeviceFoundVerifier extends DeviceVerifier {

    public DeviceFoundVerifier(DiscoveryManager manager) {
        super(manager, "DeviceFoundVerifier");
    }

    @Override
    public void verify(Device device) {
        for (Explorer explorer : manager.explorersFor(device)) {
            if (explorer.exchange(device)) {
                return;
            }
        }
    }
}
