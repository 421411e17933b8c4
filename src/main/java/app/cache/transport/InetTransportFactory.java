/*
 * Opens TCP listeners on host for local services and connects local clients to them.
 * createServerTransport binds a system-chosen port and records it under the sid, and
 * createClientTransport looks the sid up there, so a client can be made only after its service's
 * listener exists. The listening and connecting variants forward to these two, and start and stop
 * do nothing.
 */
package app.cache.transport;

import core.ServiceManager;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "inet" channel inside this device: each service listens on its own TCP port of host (a
 * free one), and local clients connect to the port recorded for the sid.
 */
public class InetTransportFactory implements TransportFactory {
    public String host = ServiceManager.HOST;
    /**
     * Listener port of each sid; a second listener for the same sid overwrites the entry, and
     * nothing in this class removes entries.
     */
    public final Map<String, Integer> ports = new ConcurrentHashMap<>();
    public ChannelOptions options;

    @Override
    public TServerTransport createServerTransport(String sid, int timeout) throws TTransportException {
        TServerSocket serverSocket = new TServerSocket(new InetSocketAddress(host, 0), timeout);
        ports.put(sid, serverSocket.getServerSocket().getLocalPort());
        return serverSocket;
    }

    /**
     * Null when no service listens for sid on this channel.
     */
    @Override
    public TTransport createClientTransport(String sid, int timeout) {
        Integer port = ports.get(sid);
        // The TSocket is returned unopened; the timeout is its socket timeout.
        return port == null ? null : new TSocket(host, port, timeout);
    }

    @Override
    public TServerTransport createListeningTransport(String sid, int timeout) throws TTransportException {
        return createServerTransport(sid, timeout);
    }

    @Override
    public TTransport createConnectingTransport(String sid, int timeout) {
        return createClientTransport(sid, timeout);
    }

    @Override
    public int compareTo(Object o) {
        // The other object must be a TransportFactory, or the cast throws ClassCastException.
        return getOptions().compareTo(((TransportFactory) o).getOptions());
    }

    @Override
    public ChannelOptions getOptions() {
        // Default options are created on first use.
        if (options == null) {
            options = new ChannelOptions();
        }
        return options;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getTransportName() {
        return "inet";
    }
}
