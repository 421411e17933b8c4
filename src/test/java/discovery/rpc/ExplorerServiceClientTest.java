/*
 * Checks ExplorerServiceClient against RegistrarProcessor over a real loopback socket, with a
 * Recorder proxy serving as the DeviceServiceIface behind the processor. Each test puts the answer
 * for a method name in answers, calls the client, and compares the result with that answer and
 * with the arguments the proxy received, so values are serialized in both directions. A method
 * with no answer set returns null from the proxy, which shows how the client reports a missing
 * result.
 */
package discovery.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.TApplicationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The registrar's client against its processor, over loopback. */
public class ExplorerServiceClientTest {
    private final Loopback.Recorder registrar = new Loopback.Recorder();
    private Loopback loopback;
    private ExplorerServiceClient client;

    @Before
    public void connect() throws Exception {
        // The processor calls the proxy, which records the arguments by method name and returns
        // what answers holds, or null when nothing was put.
        loopback = new Loopback(new RegistrarProcessor<DeviceServiceIface>(registrar.as(DeviceServiceIface.class)));
        // The same protocol is passed for input and output, since both run over the one socket.
        client = new ExplorerServiceClient(loopback.protocol, loopback.protocol);
    }

    @After
    public void close() {
        loopback.close();
    }

    /**
     * Shared with RemoteServiceClientTest. Devices built with the same uuid compare equal, which
     * the tests rely on when comparing a new device with one that crossed the wire.
     */
    static Device device(String uuid) {
        Device device = new Device();
        device.uuid = uuid;
        device.name = "Living room";
        device.setType(2);
        return device;
    }

    @Test
    public void registerServiceSendsDescriptionAndTransportsAndReturnsTheRegisteredService() {
        Description service = new Description("sid.player", "Player", 1, 0, 4, (short) 2);
        Description registered = new Description(service);
        registered.appData = "app-7";
        registrar.answers.put("registerService", registered);

        assertEquals(registered, client.registerService(service, Arrays.asList("inet", "cloud")));
        // Both arguments must arrive intact, including the order of the transport list.
        assertArrayEquals(new Object[] {service, Arrays.asList("inet", "cloud")}, registrar.received.get("registerService"));
    }

    @Test
    public void knownDevicesAreFilteredAndReturnedInOrder() {
        DescriptionFilter filter = new DescriptionFilter();
        filter.sid = "sid.player";
        filter.device = device("uuid-1");
        List<Device> devices = Arrays.asList(device("uuid-1"), device("uuid-2"));
        registrar.answers.put("getKnownDevices", devices);

        assertEquals(devices, client.getKnownDevices(filter));
        assertEquals(filter, registrar.received.get("getKnownDevices")[0]);
    }

    @Test
    public void deviceComesBackWithItsRoutesByChannel() {
        Device device = device("uuid-1");
        Route route = new Route();
        route.ipv4 = "127.0.0.1";
        route.setUnsecurePort(4567);
        device.routes = Collections.singletonMap("inet", route);
        registrar.answers.put("getDevice", device);

        Device received = client.getDevice("uuid-1");
        assertEquals(device, received);
        // The route map must survive the round trip, keyed by channel name.
        assertEquals(route, received.routes.get("inet"));
        assertEquals("uuid-1", registrar.received.get("getDevice")[0]);
    }

    @Test
    public void noConnectionInfoIsAMissingResultAndTheConnectionStaysUsable() {
        // No answer is set for getConnectionInfo, so the handler returns null and the client
        // throws MISSING_RESULT after the uuid was still delivered.
        TApplicationException e = assertThrows(TApplicationException.class, () -> client.getConnectionInfo("uuid-9"));
        assertEquals(TApplicationException.MISSING_RESULT, e.getType());
        assertEquals("uuid-9", registrar.received.get("getConnectionInfo")[0]);

        // A later call on the same client succeeds, showing the failed call left the connection
        // usable.
        registrar.answers.put("getAvailableExplorers", Arrays.asList("mdns", "tcomm"));
        assertEquals(Arrays.asList("mdns", "tcomm"), client.getAvailableExplorers());
    }
}
