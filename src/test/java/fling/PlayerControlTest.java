package fling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.connection.ServiceConnection;
import app.server.WhisperPlayServer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import core.LibraryExample;
import core.ServiceManager;
import fling.controller.impl.DeviceRegistry;
import fling.controller.impl.HostedCallback;
import fling.controller.impl.PlayerDevice;
import fling.player.thrift.MediaPlayer;
import fling.player.thrift.MediaPlayerClient;
import fling.player.thrift.PlayerCondition;
import fling.player.thrift.PlayerState;
import fling.player.thrift.PlayerStatus;
import fling.player.thrift.SeekMode;
import fling.player.thrift.StatusChangeProcessor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import player.standin.PlayerStandIn;

/** The controller's jobs with a player device (the stand-in) on loopback, through the library's start. */
public class PlayerControlTest {
    /**
     * A process-wide instance shared by every test: each test starts it in setUp and relies on
     * tearDown stopping it before the next start.
     */
    private final ServiceManager library = ServiceManager.getInstance();
    private PlayerStandIn player;
    private ServiceConnection<MediaPlayer, MediaPlayerClient> connection;
    private MediaPlayer client;
    private WhisperPlayServer server;

    @Before
    public void setUp() throws Exception {
        library.remoteSettings.values.put(ServiceManager.ROUTER_PORT_SETTING, "0");
        library.start("test.controller", "Controller");
        // The uuid "player-1" is the key the status test registers its PlayerDevice under, and
        // 60000 is the duration getDuration must return.
        player = new PlayerStandIn("player-1", "test.player", 60000);
        player.start();
        connection = PlayerExample.connect(player);
        client = connection.connect();
    }

    @After
    public void tearDown() {
        connection.close();
        if (server != null) {
            server.stop();
        }
        player.stop();
        library.stop();
        // The map is static, so the device the status test puts under "player-1" would otherwise
        // stay registered for the tests after it.
        DeviceRegistry.devicesByUuid.clear();
    }

    @Test
    public void playSeekAndStatusRoundTrip() {
        client.setMediaSource("http://127.0.0.1/clip.mp4", "{\"title\":\"clip\"}", false, true, "info");
        client.play();
        // Forward 5000 then backward 2000 from 0 leaves the position at 5000 - 2000 = 3000, the
        // value getPosition must report.
        client.seek(SeekMode.forward, 5000);
        client.seek(SeekMode.backward, 2000);
        client.sendCommand("mute");

        PlayerStatus status = client.getStatus();
        assertSame(PlayerState.started, status.state);
        assertSame(PlayerCondition.playing, status.condition);
        assertEquals(3000, client.getPosition());
        assertEquals(60000, client.getDuration());
        assertEquals("http://127.0.0.1/clip.mp4", client.getMediaInfo().source);
        assertEquals("{\"title\":\"clip\"}", player.media.metadata);
        assertEquals("info", player.media.extra);
        assertEquals("mute", player.lastCommand);
    }

    @Test
    public void statusChangeReachesTheListenersOfThePlayer() throws Exception {
        HostedCallback statusCallback = new HostedCallback("status", new StatusChangeProcessor<>(null));
        server = LibraryExample.host(statusCallback);
        BlockingQueue<Object[]> changes = new LinkedBlockingQueue<>();
        PlayerDevice device = new PlayerDevice();
        device.statusListeners.add((status, position) -> changes.add(new Object[]{status, position}));
        DeviceRegistry.devicesByUuid.put("player-1", device);

        client.addStatusCallback(statusCallback.getListener());
        client.setMediaSource("http://127.0.0.1/clip.mp4", null, true, false, null);
        // poll returns null after 5 seconds without a change, and the indexing then fails the test
        // with a NullPointerException instead of hanging.
        Object[] loaded = changes.poll(5, TimeUnit.SECONDS);
        assertSame(PlayerState.started, ((PlayerStatus) loaded[0]).state);
        // 0L, not 0: the position arrives boxed as a Long, and a boxed Integer 0 would not equal
        // it.
        assertEquals(0L, loaded[1]);
        client.seek(SeekMode.forward, 1500);
        // A forward seek of 1500 from 0 brings one more change, at position 1500.
        assertEquals(1500L, changes.poll(5, TimeUnit.SECONDS)[1]);
        client.removeStatusCallback(statusCallback.getListener());
        assertTrue(player.callbacks.isEmpty());
    }

    @Test
    public void invalidCallsSurfaceThePlayersException() {
        try {
            client.play();
            fail();
        } catch (Exception e) {
            // assertSame on the class demands the exact exception type, not a subclass or a
            // wrapper.
            assertSame(SimplePlayerException.class, e.getClass());
            assertEquals("No media source set", e.getMessage());
        }
        try {
            client.getMediaInfo();
            fail();
        } catch (Exception e) {
            assertEquals("No media source set", e.getMessage());
        }
        // the connection stays usable after an error reply
        client.setMediaSource("http://127.0.0.1/clip.mp4", null, true, false, null);
        // With true as the third argument, the test expects the started state straight after
        // setMediaSource, with no play call.
        assertSame(PlayerState.started, client.getStatus().state);
    }
}
