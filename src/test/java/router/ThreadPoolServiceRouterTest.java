/*
 * Checks how the router answers connections made to it the way another device would make them.
 * setUp starts the library and a WhisperPlayServer hosting three Greeter services that differ only
 * in access level and flags. answer opens a WhisperLinkTransport to the router's port for one of
 * them and turns the outcome into 0 or the WPTException type.
 */
package router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache.transport.CacheTransport;
import app.cache.transport.WhisperLinkTransport;
import app.server.Callback;
import app.server.WhisperPlayServer;
import com.amazon.whisperlink.exception.WPTException;
import core.Greeter;
import core.LibraryExample;
import core.ServiceManager;
import discovery.rpc.AccessLevel;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.ServiceFlags;

import java.util.Arrays;

import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The access rules the router applies to connections from other devices. */
public class ThreadPoolServiceRouterTest {
    private final ServiceManager library = ServiceManager.getInstance();
    /**
     * Greeter.description takes the sid, an access level value and a flags value; plain sets
     * neither.
     */
    private final Description localOnly = Greeter.description("test.local", AccessLevel.LOCAL_ONLY.value, 0);
    private final Description symmetric = Greeter.description("test.symmetric", 0, ServiceFlags.SYMMETRIC_DISCOVERY.value);
    private final Description plain = Greeter.description("test.plain", 0, 0);
    private WhisperPlayServer server;

    @Before
    public void setUp() throws Exception {
        library.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, "0");
        library.start("test.app", "Test device");
        server = new WhisperPlayServer(new WhisperPlayServer.ServerArgs(Arrays.<Callback>asList(
                new Greeter(localOnly), new Greeter(symmetric), new Greeter(plain))));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        library.stop();
    }

    private static Device device(String uuid) {
        Device device = new Device();
        device.uuid = uuid;
        device.name = uuid;
        return device;
    }

    /** The error type the router's answer maps to; 0 when it lets the caller in. */
    private int answer(Description service, Device caller, boolean directAppConnection) {
        // Connects to the router's actual port on this host, with the given Device named as the
        // caller.
        WhisperLinkTransport transport = new WhisperLinkTransport(new TSocket(ServiceManager.HOST, LibraryExample.routerPort()),
                null, service, caller, null, true, null, null, "inet", null, false, null, 0, null, null, null);
        transport.appConnEnabled = directAppConnection;
        try {
            transport.open();
            return 0;
        } catch (WPTException e) {
            return e.getType();
        } catch (Exception e) {
            // Any other exception fails the test as an AssertionError; the transport is closed
            // whether or not opening succeeded.
            throw new AssertionError(e);
        } finally {
            transport.close();
        }
    }

    @Test
    public void localOnlyServiceIsNotFoundFromOutside() {
        assertEquals(1003, answer(localOnly, device("outside"), false)); // 404
        assertEquals(0, answer(plain, device("outside"), false));
    }

    @Test
    public void symmetricDiscoveryServiceAdmitsOnlyKnownDevices() {
        assertEquals(1008, answer(symmetric, device("stranger"), false)); // 505
        // Once the store holds a service of the device "known", symmetric discovery lets that
        // device in.
        library.registrar.deviceStore.addService(Greeter.description("other", 0, 0), device("known"));
        assertEquals(0, answer(symmetric, device("known"), false));
    }

    @Test
    public void serviceIsOpenedOnAnAvailableChannelWhenItsLastOneIsMissing() throws Exception {
        // Registered with two channels, "missing" last; createTransport still gives a
        // CacheTransport, from the "cache" channel.
        library.registrar.registerService(plain, Arrays.asList("cache", "missing"));
        assertTrue(library.registrar.createTransport(plain.sid) instanceof CacheTransport);
    }

    @Test
    public void directAppConnectionNeedsServiceFlag() {
        // plain has flags 0, so a direct app connection to it is refused with type 1013.
        assertEquals(1013, answer(plain, device("outside"), true)); // 506
    }
}
