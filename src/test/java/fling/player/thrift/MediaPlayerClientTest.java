package fling.player.thrift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.cache.transport.WhisperLinkTransport;
import com.amazon.whisperlink.service.fling.media.SimplePlayerException;
import discovery.rpc.Device;
import discovery.rpc.Route;

import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import player.standin.PlayerStandIn;

public class MediaPlayerClientTest {
    private PlayerStandIn player;
    private WhisperLinkTransport transport;
    private MediaPlayerClient client;

    @Before
    public void setUp() throws Exception {
        Device local = LocalDevice.setUp();
        player = new PlayerStandIn("player-1", "player", 60000);
        player.start();
        Route route = player.device.routes.get("inet");
        transport = new WhisperLinkTransport(new TSocket(route.ipv4, route.unsecurePort, 5000), null, player.description,
                local, player.device, true, null, null, "inet", null, false, null, 0, null, null, null);
        transport.open();
        client = new MediaPlayerClient(transport.getProtocol(), transport.getProtocol());
    }

    @After
    public void tearDown() {
        transport.close();
        player.stop();
        LocalDevice.tearDown();
    }

    @Test
    public void playSeekAndStatusRoundTrip() {
        client.setMediaSource("http://127.0.0.1/clip.mp4", "{\"title\":\"clip\"}", false, true, "info");
        client.play();
        client.seek(SeekMode.forward, 5000);
        client.seek(SeekMode.backward, 2000);

        PlayerStatus status = client.getStatus();
        assertSame(PlayerState.started, status.state);
        assertSame(PlayerCondition.playing, status.condition);
        assertEquals(3000, client.getPosition());
        assertEquals(60000, client.getDuration());
        assertEquals("http://127.0.0.1/clip.mp4", client.getMediaInfo().source);
        assertEquals("{\"title\":\"clip\"}", player.media.metadata);
    }

    @Test
    public void invalidCallsSurfaceThePlayersException() {
        try {
            client.play();
            fail();
        } catch (Exception e) {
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
        assertSame(PlayerState.started, client.getStatus().state);
    }
}
