/*
 * Starts the shared ServiceManager library before each test and stops it afterwards. The tests
 * check the WPTException type that ServiceConnection.connect reports when a connection cannot be
 * made. errorOf turns one connect into that type: it fails the test if the connect succeeds, wraps
 * any other exception in an AssertionError, and closes the connection in every case. deviceAt
 * builds a remote device whose only route is inet, on the library's host at a chosen port.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.server.WhisperPlayServer;
import com.amazon.whisperlink.exception.WPTException;
import core.Greeter;
import core.LibraryExample;
import core.ServiceManager;
import discovery.rpc.AccessLevel;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.Route;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** How ServiceConnection reports connections that fail. */
public class ServiceConnectionTest {
    private final ServiceManager library = ServiceManager.getInstance();
    private final Description localOnly = Greeter.description("test.local", AccessLevel.LOCAL_ONLY.value, 0);

    @Before
    public void setUp() throws Exception {
        library.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, "0");
        library.start("test.app", "Test device");
    }

    @After
    public void tearDown() {
        library.stop();
    }

    private static int errorOf(ServiceConnection<Greeter.Iface, Greeter.Client> connection) {
        try {
            connection.connect();
            fail("connected");
            return 0;
        } catch (WPTException e) {
            return e.getType();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            connection.close();
        }
    }

    /** Another device reached at port of this host's loopback address. */
    private static Device deviceAt(int port) {
        Route route = new Route();
        route.ipv4 = ServiceManager.HOST;
        route.setUnsecurePort(port);
        Device device = new Device();
        device.uuid = "other";
        device.routes = new HashMap<>();
        device.routes.put("inet", route);
        return device;
    }

    @Test
    public void localServiceThatStoppedListeningIsRefused() throws Exception {
        // The service is hosted and then stopped at once, so the connection targets a local
        // service that no longer listens.
        WhisperPlayServer server = LibraryExample.host(new Greeter(localOnly));
        server.stop();
        assertEquals(1006, errorOf(new ServiceConnection<>(localOnly, new Greeter.ClientFactory())));
    }

    @Test
    public void remoteErrorsComeFromTheAnswerOrTheRoute() throws Exception {
        WhisperPlayServer server = LibraryExample.host(new Greeter(localOnly));
        // The remote route here points at this library's own router port on the same host.
        try {
            // the router answers 404 for a local-only service
            assertEquals(1003, errorOf(new ServiceConnection<>(deviceAt(LibraryExample.routerPort()), localOnly,
                    new Greeter.ClientFactory(), null)));
        } finally {
            server.stop();
        }
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free and that
        // nothing in this test listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // refused on inet (1012), failed over, and then no channel is left
        assertEquals(1, errorOf(new ServiceConnection<>(deviceAt(closedPort), localOnly, new Greeter.ClientFactory(), null)));
    }
}
