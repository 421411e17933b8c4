package fling;

import app.connection.ServiceConnection;
import app.server.WhisperPlayServer;
import core.LibraryExample;
import core.ServiceManager;
import fling.controller.impl.DeviceRegistry;
import fling.controller.impl.HostedCallback;
import fling.controller.impl.PlayerDevice;
import fling.player.thrift.MediaPlayer;
import fling.player.thrift.MediaPlayerClient;
import fling.player.thrift.PlayerStatus;
import fling.player.thrift.SeekMode;
import fling.player.thrift.StatusChangeProcessor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import player.standin.PlayerStandIn;

/**
 * README example: a controller (the library started on loopback) hosts its status callback on a
 * WhisperPlayServer, controls the player stand-in through MediaPlayerClient and prints each status
 * change the player sends back.
 */
public class PlayerExample {
    /** Held here: a logger nobody holds may be collected, and its level with it. */
    static final Logger LOG2 = Logger.getLogger("Log2");
    /**
     * Indexed by PlayerState's value in describe, so the order has to follow that enum's values; a
     * value past the end would throw ArrayIndexOutOfBoundsException.
     */
    static final String[] STATES = {"idle", "preparing", "prepared", "started", "paused", "stopped", "completed", "error"};

    /** A client of the player on its device, through ServiceConnection. */
    public static ServiceConnection<MediaPlayer, MediaPlayerClient> connect(PlayerStandIn player) {
        return new ServiceConnection<MediaPlayer, MediaPlayerClient>(player.device, player.description,
                new MediaPlayerClient.MediaPlayerClientFactory(), null);
    }

    public static void main(String[] args) throws Exception {
        LOG2.setLevel(Level.OFF); // only the steps
        ServiceManager library = ServiceManager.getInstance();
        // Without an argument the router is given port 49155; the test classes pass "0" instead.
        library.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, args.length > 0 ? args[0] : "49155");
        library.start("example.controller", "Controller");
        HostedCallback statusCallback = new HostedCallback("status", new StatusChangeProcessor<>(null));
        WhisperPlayServer server = LibraryExample.host(statusCallback); // registers the callback
        PlayerStandIn player = new PlayerStandIn("player-device", "example.player", 180000);
        player.start();
        System.out.println("1. player stand-in on 127.0.0.1:" + player.device.routes.get("inet").unsecurePort
                + ", status callback " + statusCallback.getListener().description.sid);

        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        PlayerDevice device = new PlayerDevice();
        device.statusListeners.add((status, position) -> changes.add(describe(status) + " at " + position + " ms"));
        DeviceRegistry.devicesByUuid.put(player.device.uuid, device);
        ServiceConnection<MediaPlayer, MediaPlayerClient> connection = connect(player);
        MediaPlayer client = connection.connect();
        client.addStatusCallback(statusCallback.getListener());

        client.setMediaSource("http://127.0.0.1/video.mp4", "{\"title\":\"Video\"}", false, false, null);
        // Each poll waits at most 5 seconds and prints null when no change arrives in time, so a
        // missing callback shows in the output instead of blocking.
        System.out.println("2. setMediaSource, status callback: " + changes.poll(5, TimeUnit.SECONDS));
        client.play();
        System.out.println("3. play, status callback: " + changes.poll(5, TimeUnit.SECONDS));
        client.seek(SeekMode.forward, 30000);
        System.out.println("4. seek forward 30 s, status callback: " + changes.poll(5, TimeUnit.SECONDS));
        client.pause();
        System.out.println("5. pause, status callback: " + changes.poll(5, TimeUnit.SECONDS));
        System.out.println("6. getStatus: " + describe(client.getStatus()) + ", position " + client.getPosition()
                + " of " + client.getDuration() + " ms, media " + client.getMediaInfo().source);
        // A second pause on a paused player is expected to throw; if no exception came, step 7
        // would print nothing.
        try {
            client.pause();
        } catch (Exception e) {
            System.out.println("7. pause again, the player refuses: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        client.stop();
        System.out.println("8. stop, status callback: " + changes.poll(5, TimeUnit.SECONDS));

        connection.close();
        server.stop();
        player.stop();
        library.stop();
        System.out.println("9. stopped");
    }

    static String describe(PlayerStatus status) {
        // A null status or a status without a state gives "no status"; otherwise the state's value
        // picks the name, e.g. value 3 gives STATES[3], "started".
        return status == null || status.state == null ? "no status" : STATES[status.state.value];
    }
}
