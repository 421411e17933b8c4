/*
 * Hosts discovery callbacks on a WhisperPlayServer and checks that the router delivers to them
 * what another device sends over inet. The first test registers a discovery handler as a registrar
 * listener, then plays an outside device that announces one service through a RemoteServiceClient,
 * and expects serviceAdded with the sender's name and the explorer id. The second writes raw
 * Thrift messages to CallbackRouter's service: it subscribes a DiscoveryApi callback to a filter,
 * reads each refresh reply by hand and follows the servicesUpdate and refreshComplete calls the
 * callback then gets. Every handler reports into the shared heard queue, which the tests poll with
 * a 5-second limit.
 */
package router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.transport.WhisperLinkTransport;
import app.connection.TransportUtils;
import app.server.WhisperPlayServer;
import core.LibraryExample;
import core.ServiceManager;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DiscoveryApi;
import discovery.rpc.DiscoveryService;
import discovery.rpc.Listener;
import discovery.rpc.RemoteServiceClient;
import discovery.rpc.ServiceEndpoint;
import fling.controller.impl.HostedCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Registrar listeners and filter subscribers hosted as callback services, told over inet. */
public class DiscoveryCallbacksTest {
    private final ServiceManager library = ServiceManager.getInstance();
    /**
     * Filled on handler threads and read on the test thread, hence a blocking queue; a poll that
     * times out returns null and fails the equality check.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private WhisperPlayServer server;
    private WhisperLinkTransport outside;

    @Before
    public void setUp() throws Exception {
        library.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, "0");
        library.start("test.app", "Test device");
    }

    @After
    public void tearDown() {
        // Set only once a test has opened it.
        if (outside != null) {
            outside.close();
        }
        server.stop();
        library.stop();
    }

    @Test
    public void serviceAddedReachesTheRegistrarListener() throws Exception {
        // Only serviceAdded records anything, so any other event would leave heard empty and the
        // poll would time out.
        HostedCallback callback = new HostedCallback("discovery", new DiscoveryService.DiscoveryProcessor<>(new DiscoveryService.DiscoveryHandler() {
            public void serviceAdded(Device device, Description description, String explorerId) {
                heard.add("added " + description.sid + " on " + device.name + " by " + explorerId);
            }

            public void serviceRemoved(Device device, Description description, String explorerId) {
            }

            public void searchComplete(String explorerId) {
            }

            public void discoveryComplete(String explorerId) {
            }
        }));
        server = LibraryExample.host(callback);
        // Registered on the local registrar before the outside device speaks, so the added service
        // has a listener to reach.
        TransportUtils.createRegistrar().connect().addRegistrarListener(callback.getListener());

        // another device tells this one of its service
        Device player = new Device();
        player.uuid = "player-1";
        player.name = "Player";
        // Opens toward the inet explorer's device-services endpoint, presenting the Device built
        // above as the caller.
        outside = LibraryExample.outsideTransport(InetExplorer.DEVICE_SERVICES, player);
        // The last argument, "inet", is the explorer id that serviceAdded reports back.
        new RemoteServiceClient(new TBinaryProtocol(outside), new TBinaryProtocol(outside)).remoteServicesFound(player,
                Collections.singletonList(new Description("player.service", null, 0, 0, 0, (short) 0)), "inet");

        assertEquals("added player.service on Player by inet", heard.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void filterSubscriptionReceivesServicesUpdate() throws Exception {
        HostedCallback subscriber = new HostedCallback("filters", new DiscoveryApi.Processor<>(new DiscoveryApi.Callback() {
            public void refreshComplete(Map<String, String> filter) {
                heard.add("refresh complete " + filter);
            }

            public void servicesUpdate(Map<String, String> filter, List<ServiceEndpoint> endpoints) {
                StringBuilder found = new StringBuilder();
                for (ServiceEndpoint endpoint : endpoints) {
                    found.append(endpoint.service.sid).append(" on ").append(endpoint.device.name).append("; ");
                }
                heard.add(found + "for " + filter);
            }
        }));
        server = LibraryExample.host(subscriber);
        // REGISTRAR_SID is the sid of the library's own registrar, which the expected strings
        // below show as "registrar".
        Map<String, String> filter = Collections.singletonMap("sid", TransportUtils.REGISTRAR_SID);

        // A blank Device serves as the caller, and the router is reached through CallbackRouter's
        // description.
        outside = LibraryExample.outsideTransport(CallbackRouter.DESCRIPTION, new Device());
        TProtocol protocol = new TBinaryProtocol(outside);
        // addServiceFilter is one-way and gets no reply, so the next reply on the stream belongs
        // to refresh; trying to read one here would block.
        send(protocol, "addServiceFilter", TMessageType.ONEWAY, filter, subscriber.getListener());
        send(protocol, "refresh", TMessageType.CALL, filter, subscriber.getListener());
        assertTrue(refreshed(protocol));
        // servicesUpdate is expected before refreshComplete, listing the one local service the
        // filter matches: the registrar on "Test device".
        assertEquals("registrar on Test device; for {sid=registrar}", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("refresh complete {sid=registrar}", heard.poll(5, TimeUnit.SECONDS));

        // only the subscribed filter unsubscribes
        send(protocol, "removeServiceFilter", TMessageType.ONEWAY, Collections.singletonMap("sid", "other"), subscriber.getListener());
        send(protocol, "refresh", TMessageType.CALL, filter, subscriber.getListener());
        assertTrue(refreshed(protocol));
        // Removing the subscribed filter ends the subscription, and refresh then answers false.
        send(protocol, "removeServiceFilter", TMessageType.ONEWAY, filter, subscriber.getListener());
        send(protocol, "refresh", TMessageType.CALL, filter, subscriber.getListener());
        assertFalse(refreshed(protocol));
    }

    /** The bool refresh answers (result field 0). */
    private static boolean refreshed(TProtocol protocol) throws Exception {
        // The reply is read by hand. Field 0 must come first, so an exception result, which
        // carries another field id, fails the assertion. The second readFieldBegin consumes the
        // stop field unchecked, leaving the stream at the struct's end for the next message.
        assertEquals(TMessageType.REPLY, protocol.readMessageBegin().type);
        protocol.readStructBegin();
        assertEquals(0, protocol.readFieldBegin().id);
        boolean success = protocol.readBool();
        protocol.readFieldEnd();
        protocol.readFieldBegin();
        protocol.readStructEnd();
        protocol.readMessageEnd();
        return success;
    }

    /** A call to ServiceProcessor: the filter map (field 1) and the subscriber's callback (field 2). */
    private static void send(TProtocol protocol, String method, byte type, Map<String, String> filter, Listener callback)
            throws Exception {
        // Every message uses sequence id 1; refreshed never checks it.
        protocol.writeMessageBegin(new TMessage(method, type, 1));
        protocol.writeStructBegin(new TStruct(method + "_args"));
        // TBinaryProtocol writes no struct or field names, only types and ids, so the ids 1 and 2
        // and their types are what must match the service's arguments.
        protocol.writeFieldBegin(new TField("filter", TType.MAP, (short) 1));
        protocol.writeMapBegin(new TMap(TType.STRING, TType.STRING, filter.size()));
        for (Map.Entry<String, String> entry : filter.entrySet()) {
            protocol.writeString(entry.getKey());
            protocol.writeString(entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
        protocol.writeFieldBegin(new TField("callback", TType.STRUCT, (short) 2));
        // The listener writes itself as the nested struct of field 2.
        callback.write(protocol);
        protocol.writeFieldEnd();
        protocol.writeFieldStop();
        protocol.writeStructEnd();
        protocol.writeMessageEnd();
        // Sends the buffered message now; without the flush, the reply that refreshed waits for
        // might never be triggered.
        protocol.getTransport().flush();
    }
}
