/*
 * Runs the library on loopback through numbered steps: start on a router port, host a Greeter,
 * look it up through the registrar, call it through ServiceConnection and then as an outside
 * device through the router, stop the server so it is deregistered, and stop the library. The
 * static helpers are shared with LibraryStartTest, which sets up the same way. Started with "peer
 * PORT", it instead hosts a Greeter under another sid, prints "ready" and its router port, and
 * serves until its standard input closes; that lets a test run it as a separate process.
 */
package core;

import app.cache.transport.WhisperLinkTransport;
import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import app.server.Callback;
import app.server.WhisperPlayServer;
import discovery.rpc.Description;
import discovery.rpc.DescriptionFilter;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.ExplorerServiceClient;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;

/**
 * README example: the library on loopback hosting a small service (Greeter). With the arguments
 * "peer PORT" it runs as another device with its router on PORT until its input closes.
 */
public class LibraryExample {
    static final ServiceManager LIBRARY = ServiceManager.getInstance();
    /** Held here: a logger nobody holds may be collected, and its level with it. */
    static final Logger LOG2 = Logger.getLogger("Log2");

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && "peer".equals(args[0])) {
            runPeer(args[1]);
            return;
        }
        LOG2.setLevel(Level.OFF); // only the steps
        // The router port setting must be in place before start; the first argument gives it, else
        // "49155".
        LIBRARY.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, args.length > 0 ? args[0] : "49155");
        LIBRARY.start("example.app", "Example device");
        Device local = TransportUtils.getLocalDevice(true);
        System.out.println("1. started: device " + local.uuid + ", router on 127.0.0.1:" + routerPort());

        Description greeting = Greeter.description("example.greeter", 0, 0);
        // host starts the server, and that start registers the greeter, so the lookup in step 3
        // can find it.
        WhisperPlayServer server = host(new Greeter(greeting));
        System.out.println("2. hosted and registered: " + greeting.sid);

        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar = registrarOverInet(local);
        System.out.println("3. found with ExplorerServiceClient: " + find(registrar, greeting.sid));

        ServiceConnection<Greeter.Iface, Greeter.Client> connection = new ServiceConnection<>(local, greeting,
                new Greeter.ClientFactory(), Collections.singletonList("inet"));
        System.out.println("4. called through ServiceConnection: " + connection.connect().greet("ServiceConnection"));
        connection.close();

        // A fresh Device has no uuid, so outsideTransport gives it the fixed outside identity.
        WhisperLinkTransport outside = outsideTransport(greeting, new Device());
        System.out.println("5. reached from outside through the router: "
                + new Greeter.Client(new TBinaryProtocol(outside)).greet("outside device"));
        outside.close();

        // Stopping the server deregisters the service, so the find in step 6 comes back empty.
        server.stop();
        System.out.println("6. deregistered, registrar now finds: " + find(registrar, greeting.sid));
        registrar.close();

        LIBRARY.stop();
        System.out.println("7. stopped");
    }

    /** Runs a WhisperPlayServer for the service; its start registers it with the registrar. */
    public static WhisperPlayServer host(Callback service) throws TException {
        WhisperPlayServer server = new WhisperPlayServer(new WhisperPlayServer.ServerArgs(Collections.singletonList(service)));
        server.start();
        return server;
    }

    /** The registrar through its Thrift client, on the inet channel. */
    public static ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrarOverInet(Device local) {
        return new ServiceConnection<>(local, TransportUtils.createRegistrarDescription(),
                new ExplorerServiceClient.ClientFactory(), Collections.singletonList("inet"));
    }

    public static List<Description> find(ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar, String sid)
            throws TException {
        DescriptionFilter filter = new DescriptionFilter();
        // The filter names the local device and the sid, so only this device's registrations with
        // that sid are returned.
        filter.device = TransportUtils.getLocalDevice(false);
        filter.sid = sid;
        return registrar.connect().getFilteredServices(filter);
    }

    public static int routerPort() {
        // Reads the unsecure port of the local device's inet route, the port in use, which the
        // peer prints so a parent process can reach it even when it was given "0".
        return TransportUtils.getLocalDevice(true).routes.get("inet").unsecurePort;
    }

    /** A connection to service as another device (caller) makes it: to this device's router. */
    public static WhisperLinkTransport outsideTransport(Description service, Device caller) throws TException {
        // Only a caller without a uuid gets the fixed outside identity; a caller that already has
        // one is used as given.
        if (caller.uuid == null) {
            caller.uuid = "outside-device";
            caller.name = "Outside device";
        }
        // A plain TSocket to ServiceManager.HOST at the router port, so the call enters through
        // the router rather than the service's own server.
        WhisperLinkTransport transport = new WhisperLinkTransport(new TSocket(ServiceManager.HOST, routerPort()), null,
                service, caller, null, true, null, null, "inet", null, false, null, 0, null, null, null);
        transport.open();
        return transport;
    }

    static void runPeer(String port) throws Exception {
        LIBRARY.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, port);
        LIBRARY.start("example.peer", "Peer device");
        WhisperPlayServer server = host(new Greeter(Greeter.description("peer.greeter", 0, 0)));
        // The parent reads this first line to learn the port; the flush sends it at once instead
        // of leaving it in a buffer.
        System.out.println("ready " + routerPort());
        System.out.flush();
        // read returns -1 only at end of input, so closing the parent's end of the pipe ends the
        // loop and lets the server and library stop in order.
        while (System.in.read() >= 0) {
            // runs until the input closes
        }
        server.stop();
        LIBRARY.stop();
    }
}
