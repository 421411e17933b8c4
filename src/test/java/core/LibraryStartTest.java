/*
 * Tests the started library on loopback. Each test begins with ServiceManager started with router
 * port "0", a Greeter hosted through LibraryExample.host and a registrar connection over inet.
 * tearDown undoes these in reverse and also clears the peers setting and the in-process listener
 * entry. listen puts a DiscoveryHandler in CacheTransport.registry and registers a matching
 * Listener with the registrar, so registrar events arrive as strings in the heard queue, where
 * tests wait on them with timeouts. The peer test runs LibraryExample in a second JVM, points
 * InetExplorer at its printed port, and checks that its service is found, callable, and later
 * removed.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache.transport.CacheTransport;
import app.cache.transport.WhisperLinkTransport;
import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import app.server.WhisperPlayServer;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.DiscoveryService;
import discovery.rpc.ExplorerServiceClient;
import discovery.rpc.Listener;
import router.InetExplorer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The library's jobs through its start, on loopback. */
public class LibraryStartTest {
    /**
     * ServiceManager is a single shared instance, also used by LibraryExample, so every test must
     * leave it stopped; tearDown does that.
     */
    private final ServiceManager library = ServiceManager.getInstance();
    private final Description greeting = Greeter.description("test.greeter", 0, 0);
    /**
     * Filled by the handler callbacks and read with poll timeouts, so a test waits for an event
     * instead of checking once.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private WhisperPlayServer server;
    private ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar;
    private Device local;

    @Before
    public void setUp() throws Exception {
        // The setting has to be set before start, which reads it.
        library.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, "0");
        library.start("test.app", "Test device");
        local = TransportUtils.getLocalDevice(true);
        server = LibraryExample.host(new Greeter(greeting));
        registrar = LibraryExample.registrarOverInet(local);
    }

    @After
    public void tearDown() {
        registrar.close();
        server.stop();
        library.stop();
        // The peers setting and the registry entry are removed so one test's peer address and
        // listener do not carry into the next.
        library.remoteSettings.values.remove(InetExplorer.PEERS_SETTING);
        CacheTransport.registry.remove("test.listener");
    }

    /** A registrar listener served in this process, recording what it hears. */
    private Listener listen() throws Exception {
        // The key matches the sid of the Description given to the Listener below, linking the
        // registrar's callbacks to this handler.
        CacheTransport.registry.put("test.listener", new DiscoveryService.DiscoveryHandler() {
            public void serviceAdded(Device device, Description description, String explorerId) {
                heard.add("added " + description.sid + " on " + device.name);
            }

            public void serviceRemoved(Device device, Description description, String explorerId) {
                heard.add("removed " + description.sid);
            }

            public void searchComplete(String explorerId) {
                heard.add("search complete " + explorerId);
            }

            public void discoveryComplete(String explorerId) {
            }
        });
        Listener listener = new Listener(local, new Description("test.listener", null, 0, 0, 0, (short) 0));
        registrar.connect().addRegistrarListener(listener);
        return listener;
    }

    @Test
    public void registersAndFindsService() throws Exception {
        assertEquals(Collections.singletonList(greeting.sid), sids(LibraryExample.find(registrar, greeting.sid)));
        List<String> local = sids(registrar.connect().getServicesByDevice(TransportUtils.getLocalDevice(false)));
        // frequency rather than equality: the local device may list other services, but the
        // greeter must appear exactly once.
        assertEquals(1, Collections.frequency(local, greeting.sid));
    }

    @Test
    public void deregistersDataExporterNeverAssociated() throws Exception {
        // Deregistering a data exporter that was never associated with the greeter must leave the
        // greeter's registration in place.
        registrar.connect().deregisterDataExporter(greeting);
        assertEquals(Collections.singletonList(greeting.sid), sids(LibraryExample.find(registrar, greeting.sid)));
    }

    @Test
    public void callsServiceThroughServiceConnection() throws Exception {
        ServiceConnection<Greeter.Iface, Greeter.Client> overInet = new ServiceConnection<>(local, greeting,
                new Greeter.ClientFactory(), Collections.singletonList("inet"));
        assertEquals("Hello, inet, from Test device", overInet.connect().greet("inet"));
        // Over inet the connection runs on a WhisperLinkTransport; the second connection is built
        // from the description alone and still answers with the same device name.
        assertTrue(overInet._transport instanceof WhisperLinkTransport);
        overInet.close();
        ServiceConnection<Greeter.Iface, Greeter.Client> inProcess = new ServiceConnection<>(greeting, new Greeter.ClientFactory());
        assertEquals("Hello, cache, from Test device", inProcess.connect().greet("cache"));
    }

    @Test
    public void reachesServiceThroughRouter() throws Exception {
        WhisperLinkTransport outside = LibraryExample.outsideTransport(greeting, new Device());
        assertEquals("Hello, you, from Test device", new Greeter.Client(new TBinaryProtocol(outside)).greet("you"));
        outside.close();
    }

    @Test
    public void deregisteredServiceIsGoneAndListenersTold() throws Exception {
        listen();
        server.stop();
        // Stopping the server deregisters the greeter; the listener must hear the removal within 5
        // seconds, after which find returns nothing.
        assertEquals("removed test.greeter", heard.poll(5, TimeUnit.SECONDS));
        assertTrue(LibraryExample.find(registrar, greeting.sid).isEmpty());
    }

    @Test
    public void discoversPeerAndSeesItLost() throws Exception {
        // Runs LibraryExample as "peer 0" with this JVM's java binary and class path. Its error
        // output is discarded, and standard output carries the ready line.
        Process peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), LibraryExample.class.getName(), "peer", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(peer.getInputStream()));
            String ready = output.readLine();
            // The text after "ready " is the peer's router port; naming it in the peers setting
            // makes InetExplorer look there.
            library.remoteSettings.values.put(InetExplorer.PEERS_SETTING, "127.0.0.1:" + ready.substring("ready ".length()));
            listen();
            registrar.connect().searchAll(null, null, true);
            List<String> found = new ArrayList<>();
            // Events are collected until the inet explorer reports its search complete, with 20
            // seconds allowed for each event.
            for (String event = heard.poll(20, TimeUnit.SECONDS); !"search complete inet".equals(event); event = heard.poll(20, TimeUnit.SECONDS)) {
                found.add(event);
            }
            assertTrue(found.toString(), found.contains("added peer.greeter on Peer device"));
            Device peerDevice = null;
            // The registrar's devices are scanned for the one named "Peer device"; if several
            // match, the last one is kept.
            for (Device device : registrar.connect().getDevicesAndAllExplorerRoutes()) {
                if ("Peer device".equals(device.name)) {
                    peerDevice = device;
                }
            }
            ServiceConnection<Greeter.Iface, Greeter.Client> remote = new ServiceConnection<>(peerDevice,
                    Greeter.description("peer.greeter", 0, 0), new Greeter.ClientFactory(), null);
            // The reply names "Peer device", which shows the call ran in the other process.
            assertEquals("Hello, peer, from Peer device", remote.connect().greet("peer"));
            remote.close();

            // Closing the peer's standard input ends its read loop, so it stops its server and
            // library and exits; waitFor checks that it exits within 20 seconds.
            peer.getOutputStream().close();
            assertTrue(peer.waitFor(20, TimeUnit.SECONDS));
            heard.clear();
            // The peer's process has exited, and the connectivity check is expected to report its
            // service as removed.
            registrar.connect().verifyConnectivity(Collections.singletonList(peerDevice));
            List<String> lost = new ArrayList<>();
            // The first event gets 20 seconds and later ones 2. The loop stops at a silence, or
            // once "removed peer.greeter" has been collected.
            for (String event = heard.poll(20, TimeUnit.SECONDS); event != null && !lost.contains("removed peer.greeter"); event = heard.poll(2, TimeUnit.SECONDS)) {
                lost.add(event);
            }
            assertTrue(lost.toString(), lost.contains("removed peer.greeter"));
        } finally {
            // Destroyed in finally, so the peer process ends even when an assertion fails before
            // its input is closed.
            peer.destroy();
        }
    }

    /**
     * Keeps the order of the input list.
     */
    static List<String> sids(List<Description> services) {
        List<String> sids = new ArrayList<>();
        for (Description service : services) {
            sids.add(service.sid);
        }
        return sids;
    }
}
