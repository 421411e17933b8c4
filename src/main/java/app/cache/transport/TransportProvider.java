package app.cache.transport;

import core.ServiceManager;
import discovery.rpc.Description;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Opens the channels inside this device (ServiceManager.transportFactories): listening transports
 * for the services served here and client transports to them.
 */
public class TransportProvider {

    public static class Holder {
        public static final TransportProvider instance = new TransportProvider();
    }

    public static class TransportResult {
        public final TTransport transport;
        public final String channel;

        public TransportResult(TTransport transport, String channel) {
            this.transport = transport;
            this.channel = channel;
        }
    }

    public TransportFactory channelFor(String channel) {
        return ServiceManager.getInstance().transportFactories.get(channel);
    }

    /**
     * The cache channel's NullServerTransport as it is; any other channel's listening transport
     * speaks WhisperLink.
     */
    public TServerTransport createTransport(Description description, TransportFactory factory, int timeout) throws TTransportException {
        if (factory == null) {
            throw new TTransportException("No transport factory for service " + description.sid);
        }
        TServerTransport serverTransport = factory.createServerTransport(description.sid, timeout);
        if (serverTransport instanceof NullServerTransport) {
            return serverTransport;
        }
        return new WhisperLinkServerTransport(serverTransport, factory.getTransportName());
    }

    /**
     * No bridge services are offered on this device.
     */
    public boolean isBridgeService(Description description) {
        return false;
    }

    /**
     * Client transport to a service of this device on channel, or with no channel on the
     * available factory of best priority that reaches it; excluded channels are skipped. The
     * cache channel reaches only the services in CacheTransport.registry. Null when none does.
     */
    public TransportResult openTransport(Description description, String channel, int timeout, Set<String> excluded) {
        List<TransportFactory> factories = new ArrayList<>(ServiceManager.getInstance().transportFactories.values());
        Collections.sort(factories);
        for (TransportFactory factory : factories) {
            String name = factory.getTransportName();
            if ((channel != null && !channel.equals(name)) || (excluded != null && excluded.contains(name)) || !factory.isAvailable()) {
                continue;
            }
            TTransport transport = factory.createClientTransport(description.sid, timeout);
            if (transport instanceof CacheTransport && !CacheTransport.registry.containsKey(description.sid)) {
                continue;
            }
            if (transport != null) {
                return new TransportResult(transport, name);
            }
        }
        return null;
    }
}
