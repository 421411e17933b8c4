package app.cache.transport;

import discovery.rpc.Route;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel to other devices: reaches a device by its Route and describes local endpoints as
 * strings the other side turns back into Routes. Factories order by channel name.
 */
public interface ChannelFactory extends Comparable<ChannelFactory> {
    String getChannel();

    boolean isConnected();

    TTransport createTransport(TransportConfig config) throws TTransportException;

    /**
     * Null where the channel has no secure variant.
     */
    TTransport createSecureTransport(TransportConfig config) throws TTransportException;

    TServerTransport createPlainTransport() throws TTransportException;

    TServerTransport createAppTransport() throws TTransportException;

    /**
     * Connection info of a transport made by this factory, for the peer's getRoute.
     */
    String getConnectionInfo(TTransport transport);

    Route getRoute(String connectionInfo);

    /**
     * Route to the peer of transport, as described by the peer's describeRoute.
     */
    Route getRouteFor(String routeDescription, TTransport transport);

    String describeRoute(Route route);

    String buildConnectionInfo(TServerTransport serverTransport, boolean secure);
}
