package app.cache.transport;

import discovery.rpc.Device;

import org.apache.thrift.transport.TTransport;

/**
 * Transport to a bridge service of this device that leads on to device.
 */
public class BridgeTransport extends WhisperLinkBaseTransport {
    public final Device device;

    public BridgeTransport(TTransport transport, Device device) {
        super(transport);
        this.device = device;
    }
}
