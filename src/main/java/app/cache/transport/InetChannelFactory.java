/*
 * Connects to other devices over TCP and advertises local listeners. Listening sockets bind host
 * on a port the system picks, buildConnectionInfo reports host plus that port, and the peer's
 * getRoute parses it back by splitting at the last colon. getRouteFor keeps the parsed port but
 * takes the address from the live socket. There is no secure variant, and the app transport is the
 * plain one.
 */
package app.cache.transport;

import core.ServiceManager;
import discovery.rpc.Route;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * The "inet" channel to other devices: plain TCP to a Route's ipv4 and unsecurePort. Routes
 * travel as "ipv4:port".
 */
public class InetChannelFactory implements ChannelFactory {
    /**
     * Address the listening sockets bind and advertise; it is public and not final, so it can be
     * reassigned before any listener is created.
     */
    public String host = ServiceManager.HOST;

    @Override
    public String getChannel() {
        return "inet";
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Null without a route to connect to.
     */
    @Override
    public TTransport createTransport(TransportConfig config) {
        Route route = config.route;
        if (route == null || route.ipv4 == null) {
            return null;
        }
        // The config's timeout becomes the socket timeout; the TSocket is returned unopened, so
        // the caller must call open().
        return new TSocket(route.ipv4, route.unsecurePort, config.timeoutMillis);
    }

    @Override
    public TTransport createSecureTransport(TransportConfig config) {
        return null;
    }

    @Override
    public TServerTransport createPlainTransport() throws TTransportException {
        // Port 0 lets the system pick a free port, which buildConnectionInfo reads back from the
        // bound socket.
        return new TServerSocket(new InetSocketAddress(host, 0));
    }

    @Override
    public TServerTransport createAppTransport() throws TTransportException {
        return createPlainTransport();
    }

    @Override
    public String getConnectionInfo(TTransport transport) {
        if (transport instanceof TSocket) {
            Socket socket = ((TSocket) transport).getSocket();
            return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
        }
        return null;
    }

    @Override
    public Route getRoute(String connectionInfo) {
        if (connectionInfo == null) {
            return null;
        }
        int colon = connectionInfo.lastIndexOf(':');
        if (colon < 0) {
            return null;
        }
        try {
            Route route = new Route();
            route.setUnsecurePort(Integer.parseInt(connectionInfo.substring(colon + 1)));
            route.ipv4 = connectionInfo.substring(0, colon);
            return route;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The address comes from the connection itself, the port from the peer's description.
     */
    @Override
    public Route getRouteFor(String routeDescription, TTransport transport) {
        Route route = getRoute(routeDescription);
        if (route != null && transport instanceof TSocket) {
            route.ipv4 = ((TSocket) transport).getSocket().getInetAddress().getHostAddress();
        }
        return route;
    }

    @Override
    public String describeRoute(Route route) {
        // The route must not be null; a null ipv4 prints as "null".
        return route.ipv4 + ":" + route.unsecurePort;
    }

    @Override
    public String buildConnectionInfo(TServerTransport serverTransport, boolean secure) {
        if (serverTransport instanceof TServerSocket) {
            // Only a TServerSocket exposes its bound port; any other server transport gives null.
            return host + ":" + ((TServerSocket) serverTransport).getServerSocket().getLocalPort();
        }
        return null;
    }

    @Override
    public int compareTo(ChannelFactory other) {
        // Orders factories alphabetically by channel name.
        return getChannel().compareTo(other.getChannel());
    }
}
