/*
 * Checks RemoteServiceClient against RemoteServiceProcessor over Loopback, with a Recorder proxy
 * serving as the RemoteServiceApi that the processor calls. Each test sets the proxy's answer,
 * calls the client, and compares the reply with that answer and the recorded arguments with what
 * was sent. The tests cover a two-way exchange, a one-way notice, a device with routes, and a
 * missing result.
 */
package discovery.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.apache.thrift.TApplicationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The device-to-device service client against its processor, over loopback. */
public class RemoteServiceClientTest {
    private final Loopback.Recorder peer = new Loopback.Recorder();
    private Loopback loopback;
    private RemoteServiceClient client;

    @Before
    public void connect() throws Exception {
        // The processor forwards every call to the proxy, whose records the tests read through
        // peer.
        loopback = new Loopback(new RemoteServiceProcessor<RemoteServiceApi>(peer.as(RemoteServiceApi.class)));
        client = new RemoteServiceClient(loopback.protocol, loopback.protocol);
    }

    @After
    public void close() {
        loopback.close();
    }

    @Test
    public void exchangeSendsOurServicesAndReturnsThePeers() throws Exception {
        Description ours = new Description("sid.remote", "Remote", 0, 0, 0, (short) 1);
        DeviceServiceList peerServices = new DeviceServiceList(ExplorerServiceClientTest.device("uuid-peer"),
                Collections.singletonList(new Description("sid.player", "Player", 0, 0, 0, (short) 1)));
        peer.answers.put("exchangeDeviceServices", peerServices);

        DeviceServiceList received = client.exchangeDeviceServices(
                new DeviceServiceList(ExplorerServiceClientTest.device("uuid-me"), Collections.singletonList(ours)), "mdns");
        assertEquals(peerServices.device, received.device);
        assertEquals(peerServices.services, received.services);
        Object[] args = peer.received.get("exchangeDeviceServices");
        // The device is built again from the same uuid rather than kept, so the check relies on
        // Device equality after the round trip.
        assertEquals(ExplorerServiceClientTest.device("uuid-me"), ((DeviceServiceList) args[0]).device);
        assertEquals(Collections.singletonList(ours), ((DeviceServiceList) args[0]).services);
        // The explorer id is passed as the second argument, next to the device list.
        assertEquals("mdns", args[1]);
    }

    @Test
    public void foundServicesArriveAsAList() {
        Device device = ExplorerServiceClientTest.device("uuid-peer");
        Description player = new Description("sid.player", "Player", 0, 0, 0, (short) 1);
        Description remote = new Description("sid.remote", "Remote", 0, 0, 0, (short) 1);

        // The call returns nothing, so only the recorded arguments are checked, in order, with the
        // list order kept.
        client.remoteServicesFound(device, Arrays.asList(player, remote), "mdns");
        assertArrayEquals(new Object[] {device, Arrays.asList(player, remote), "mdns"}, peer.received.get("remoteServicesFound"));
    }

    @Test
    public void fullDeviceInfoKeepsTheRouteMap() {
        Device device = ExplorerServiceClientTest.device("uuid-peer");
        Route route = new Route();
        route.ipv4 = "127.0.0.1";
        route.setSecurePort(4568);
        device.routes = Collections.singletonMap("inet", route);
        peer.answers.put("getFullDeviceInfo", device);

        // The route map, with its secure port, must survive serialization for the device to
        // compare equal.
        assertEquals(device, client.getFullDeviceInfo());
    }

    @Test
    public void unknownLocalServiceIsAMissingResult() {
        // No answer is set for getLocalService, so null comes back and the client raises
        // MISSING_RESULT; the sid was still delivered.
        TApplicationException e = assertThrows(TApplicationException.class, () -> client.getLocalService("sid.none"));
        assertEquals(TApplicationException.MISSING_RESULT, e.getType());
        assertEquals("sid.none", peer.received.get("getLocalService")[0]);
    }
}
