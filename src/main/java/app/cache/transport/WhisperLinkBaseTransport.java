package app.cache.transport;

import app.connection.Log2;
import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.ExplorerServiceClient;

import java.util.Collections;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Transport over another one; every call goes to transport.
 */
public class WhisperLinkBaseTransport extends TTransport {
    public TTransport transport;

    public WhisperLinkBaseTransport(TTransport transport) {
        this.transport = transport;
    }

    @Override
    public boolean isOpen() {
        return transport.isOpen();
    }

    @Override
    public void open() throws TTransportException {
        transport.open();
    }

    @Override
    public void close() {
        transport.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return transport.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        transport.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        transport.flush();
    }

    /**
     * App id of the other end, where the transport below knows it.
     */
    public String getPeerAppId() {
        return transport instanceof WhisperLinkBaseTransport ? ((WhisperLinkBaseTransport) transport).getPeerAppId() : null;
    }

    /**
     * Asks the local registrar to verify the device, which makes this device known to it again.
     * True when the registrar took the request, so a connection refused with 505 may be retried.
     */
    public static boolean verifyDevice(Device device, String channel) {
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar = null;
        try {
            registrar = TransportUtils.createRegistrar();
            registrar.connect().verifyConnectivity(Collections.singletonList(device));
            return true;
        } catch (TException e) {
            Log2.warn("TWhisperLinkTransport", "Could not verify device on channel " + channel, e);
            return false;
        } finally {
            if (registrar != null) {
                registrar.close();
            }
        }
    }
}
