/*
 * Carries one removed service of a remote device to a discovery handler. Once the service
 * connection hands over a client, onClient calls serviceRemoved with the stored device,
 * description and explorer id. If no client can be reached, onError only logs the failure code,
 * and nothing here retries the removal.
 */
package router;

import app.connection.Log2;
import app.connection.ServiceConnection;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DiscoveryService;

import org.apache.thrift.TException;

/**
 * Tells a registrar listener that a service of a remote device is gone.
 */
public class ServiceRemovedCallback implements ServiceConnection.ClientCallback<DiscoveryService.DiscoveryHandler> {
    public final Device device;
    public final Description description;
    public final String explorerId;

    public ServiceRemovedCallback(RegistrarService registrar, Device device, Description description, String explorerId) {
        this.device = device;
        this.description = description;
        this.explorerId = explorerId;
    }

    @Override
    public void onClient(DiscoveryService.DiscoveryHandler handler) throws TException {
        handler.serviceRemoved(device, description, explorerId);
    }

    @Override
    public void onError(int code) {
        Log2.error("RegistrarService", "Failed to connect to callback: " + code, null);
    }
}
