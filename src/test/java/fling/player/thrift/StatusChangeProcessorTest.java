package fling.player.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.cache.transport.WhisperLinkServerTransport;
import app.cache.transport.WhisperLinkTransport;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.Listener;
import discovery.rpc.Route;
import fling.controller.impl.DeviceRegistry;
import fling.controller.impl.PlayerDevice;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Test;

import player.standin.PlayerStandIn;

public class StatusChangeProcessorTest {
    private final ExecutorService callbackThread = Executors.newSingleThreadExecutor();
    private PlayerStandIn player;
    private WhisperLinkServerTransport callbackServer;
    private WhisperLinkTransport transport;

    @After
    public void tearDown() {
        transport.close();
        player.stop();
        callbackServer.close();
        callbackThread.shutdownNow();
        DeviceRegistry.devicesByUuid.clear();
        LocalDevice.tearDown();
    }

    @Test
    public void statusChangeReachesTheListenersOfThePlayer() throws Exception {
        Device local = LocalDevice.setUp();
        // the controller's status callback service, with the processor it hosts
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        callbackServer = new WhisperLinkServerTransport(socket, "inet");
        callbackServer.listen();
        Route route = new Route();
        route.ipv4 = "127.0.0.1";
        route.setUnsecurePort(socket.getServerSocket().getLocalPort());
        local.routes = new HashMap<>();
        local.routes.put("inet", route);
        Listener callback = new Listener(local, new Description("wlink_cb_0_status", null, 0, 0, 0, (short) 0));
        LocalDevice.services.add(callback.description);
        StatusChangeProcessor<?> processor = new StatusChangeProcessor<>(null);
        callbackThread.submit(() -> {
            WhisperLinkTransport accepted = (WhisperLinkTransport) callbackServer.accept();
            accepted.writeResponseHeaders();
            processor.process(accepted.getProtocol(), accepted.getProtocol());
            return accepted;
        });
        BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(4);
        PlayerDevice device = new PlayerDevice();
        device.statusListeners.add((status, position) -> received.add(new Object[]{status, position}));
        DeviceRegistry.devicesByUuid.put("player-1", device);

        player = new PlayerStandIn("player-1", "player", 60000);
        player.start();
        transport = new WhisperLinkTransport(new TSocket("127.0.0.1", player.device.routes.get("inet").unsecurePort, 5000), null,
                player.description, local, player.device, true, null, null, "inet", null, false, null, 0, null, null, null);
        transport.open();
        MediaPlayerClient client = new MediaPlayerClient(transport.getProtocol(), transport.getProtocol());
        client.addStatusCallback(callback);
        client.setMediaSource("http://127.0.0.1/clip.mp4", null, true, false, null);

        Object[] change = received.poll(5, TimeUnit.SECONDS);
        assertSame(PlayerState.started, ((PlayerStatus) change[0]).state);
        assertEquals(0L, change[1]);
    }
}
