// Stand-in for the player device: serves the MediaPlayer calls on 127.0.0.1 and sends status changes to its callbacks.
package player.standin;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import app.cache.transport.WhisperLinkServerTransport;
import app.cache.transport.WhisperLinkTransport;
import app.connection.Log2;
import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.ExplorerServiceClient;
import discovery.rpc.Listener;
import discovery.rpc.Route;
import fling.player.thrift.CallbackArgs;
import fling.player.thrift.CommandArgs;
import fling.player.thrift.GetDurationResult;
import fling.player.thrift.GetMediaInfoResult;
import fling.player.thrift.GetPositionResult;
import fling.player.thrift.GetStatusResult;
import fling.player.thrift.MediaInfo;
import fling.player.thrift.PauseResult;
import fling.player.thrift.PlayArgs;
import fling.player.thrift.PlayResult;
import fling.player.thrift.PlayerCondition;
import fling.player.thrift.PlayerState;
import fling.player.thrift.PlayerStatus;
import fling.player.thrift.SeekArgs;
import fling.player.thrift.SeekMode;
import fling.player.thrift.SeekResult;
import fling.player.thrift.SendCommandResult;
import fling.player.thrift.SetMediaSourceResult;
import fling.player.thrift.StatusChangedArgs;
import fling.player.thrift.StopResult;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.thrift.helpers.ThriftArgsWriter;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * A player device that decodes nothing: every media source is a clip of clipLength ms, and its
 * media, state and position come only from the calls it receives. It listens with the library's
 * WhisperLink server transport over a TServerSocket on 127.0.0.1; device holds its inet route.
 * Seeking moves the position forward or backward by the given ms, within the clip.
 */
public class PlayerStandIn implements TProcessor {
    public final Device device = new Device();
    public final Description description;
    public final long clipLength;
    public final Set<Listener> callbacks = new CopyOnWriteArraySet<>();
    public MediaInfo media;
    public PlayerStatus status = status(PlayerState.idle, PlayerCondition.unknown);
    /**
     * The position here moves only on setMediaSource, stop and seek, never with time, so a started
     * clip stays at the same position until a call changes it; a real player's position advances
     * while it plays.
     */
    public long position;
    public String lastCommand;

    private final WhisperLinkServerTransport server;
    private final ExecutorService notifier = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;
    private int seqId;

    public PlayerStandIn(String uuid, String sid, long clipLength) throws TTransportException {
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server = new WhisperLinkServerTransport(socket, "inet");
        Route route = new Route();
        route.ipv4 = "127.0.0.1";
        route.setUnsecurePort(socket.getServerSocket().getLocalPort());
        device.uuid = uuid;
        device.name = "player stand-in";
        device.setType(1);
        device.routes = new HashMap<>();
        device.routes.put("inet", route);
        description = new Description(sid, "player", 0, 0, 0, (short) 0);
        this.clipLength = clipLength;
    }

    /**
     * Registers the player service with the registrar of this process, then accepts connections
     * on a thread of its own; each connection is served on its own thread until the controller
     * closes it.
     */
    public void start() throws TException {
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar = TransportUtils.createRegistrar();
        try {
            // Once registered, the registrar vouches for the sid when a controller connects
            registrar.connect().registerService(description, Collections.singletonList("inet"));
        } finally {
            registrar.close();
        }
        server.listen();
        Thread acceptor = new Thread(() -> {
            while (!stopped) {
                try {
                    WhisperLinkTransport accepted = (WhisperLinkTransport) server.accept();
                    Thread worker = new Thread(() -> serve(accepted), "player-connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (TTransportException e) {
                    // a refused handshake; the listener goes on unless stopped
                }
            }
        }, "player-acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        stopped = true;
        server.close();
        notifier.shutdown();
    }

    private void serve(WhisperLinkTransport transport) {
        try {
            transport.writeResponseHeaders();
            TProtocol protocol = transport.getProtocol();
            while (process(protocol, protocol)) {
            }
        } catch (TException e) {
            // the controller closed the connection
        } finally {
            transport.close();
        }
    }

    @Override
    public boolean process(TProtocol in, TProtocol out) throws TException {
        TMessage msg = in.readMessageBegin();
        switch (msg.name) {
            case "setMediaSource": {
                PlayArgs args = new PlayArgs();
                args.read(in);
                in.readMessageEnd();
                SetMediaSourceResult result = new SetMediaSourceResult();
                result.error = call(() -> setMediaSource(args.source, args.metadataJson, args.autoPlay, args.info));
                reply(out, msg);
                result.write(out);
                break;
            }
            case "play": {
                skipArgs(in);
                PlayResult result = new PlayResult();
                result.error = call(this::play);
                reply(out, msg);
                result.write(out);
                break;
            }
            case "pause": {
                skipArgs(in);
                PauseResult result = new PauseResult();
                result.error = call(this::pause);
                reply(out, msg);
                result.write(out);
                break;
            }
            case "stop": {
                skipArgs(in);
                StopResult result = new StopResult();
                result.error = call(this::stopPlayback);
                reply(out, msg);
                result.write(out);
                break;
            }
            case "seek": {
                SeekArgs args = new SeekArgs();
                args.read(in);
                in.readMessageEnd();
                SeekResult result = new SeekResult();
                result.error = call(() -> seek(args.seekMode, args.positionMilliseconds));
                reply(out, msg);
                result.write(out);
                break;
            }
            case "sendCommand": {
                CommandArgs args = new CommandArgs();
                args.read(in);
                in.readMessageEnd();
                SendCommandResult result = new SendCommandResult();
                result.error = call(() -> sendCommand(args.command));
                reply(out, msg);
                result.write(out);
                break;
            }
            case "getStatus": {
                skipArgs(in);
                GetStatusResult result = new GetStatusResult();
                result.status = status;
                reply(out, msg);
                result.write(out);
                break;
            }
            case "getPosition": {
                skipArgs(in);
                GetPositionResult result = new GetPositionResult();
                result.position = position;
                result.positionSet[0] = true;
                reply(out, msg);
                result.write(out);
                break;
            }
            case "getDuration": {
                skipArgs(in);
                GetDurationResult result = new GetDurationResult();
                if (media == null) {
                    result.error = new SimplePlayerException("No media source set");
                } else {
                    // Every media source reports the same duration, clipLength, whatever its
                    // source string, whereas a real player reports the length of the media it
                    // loaded.
                    result.duration = clipLength;
                    result.durationSet[0] = true;
                }
                reply(out, msg);
                result.write(out);
                break;
            }
            case "getMediaInfo": {
                skipArgs(in);
                GetMediaInfoResult result = new GetMediaInfoResult();
                result.mediaInfo = media;
                if (media == null) {
                    result.error = new SimplePlayerException("No media source set");
                }
                reply(out, msg);
                result.write(out);
                break;
            }
            case "addStatusCallback":
            case "removeStatusCallback": {
                CallbackArgs args = new CallbackArgs(null);
                args.read(in);
                in.readMessageEnd();
                if (args.callback != null && msg.name.equals("addStatusCallback")) {
                    callbacks.add(args.callback);
                } else if (args.callback != null) {
                    callbacks.remove(args.callback);
                }
                reply(out, msg);
                ThriftArgsWriter.writeEmptyStruct(msg.name + "_result", out);
                break;
            }
            default: {
                skipArgs(in);
                out.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'").write(out);
                break;
            }
        }
        out.writeMessageEnd();
        out.getTransport().flush();
        return true;
    }

    private interface Call {
        void run() throws SimplePlayerException;
    }

    private static SimplePlayerException call(Call call) {
        try {
            call.run();
            return null;
        } catch (SimplePlayerException e) {
            return e;
        }
    }

    private static void skipArgs(TProtocol in) throws TException {
        TProtocolUtil.skip(in, TType.STRUCT);
        in.readMessageEnd();
    }

    private static void reply(TProtocol out, TMessage msg) throws TException {
        out.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
    }

    private static PlayerStatus status(PlayerState state, PlayerCondition condition) {
        PlayerStatus status = new PlayerStatus();
        status.state = state;
        status.condition = condition;
        return status;
    }

    private void checkMedia() throws SimplePlayerException {
        if (media == null) {
            throw new SimplePlayerException("No media source set");
        }
    }

    synchronized void setMediaSource(String source, String metadataJson, boolean autoPlay, String info) throws SimplePlayerException {
        if (source == null || source.isEmpty()) {
            throw new SimplePlayerException("No source given");
        }
        media = new MediaInfo();
        media.source = source;
        media.metadata = metadataJson;
        media.extra = info;
        position = 0;
        changeStatus(autoPlay ? status(PlayerState.started, PlayerCondition.playing) : status(PlayerState.prepared, PlayerCondition.paused));
    }

    synchronized void play() throws SimplePlayerException {
        checkMedia();
        changeStatus(status(PlayerState.started, PlayerCondition.playing));
    }

    synchronized void pause() throws SimplePlayerException {
        if (status.state != PlayerState.started) {
            throw new SimplePlayerException("Not playing");
        }
        changeStatus(status(PlayerState.paused, PlayerCondition.paused));
    }

    synchronized void stopPlayback() throws SimplePlayerException {
        checkMedia();
        position = 0;
        changeStatus(status(PlayerState.stopped, PlayerCondition.stopped));
    }

    synchronized void seek(SeekMode mode, long milliseconds) throws SimplePlayerException {
        checkMedia();
        if (mode == null) {
            throw new SimplePlayerException("Unknown seek mode");
        }
        long target = mode == SeekMode.forward ? position + milliseconds : position - milliseconds;
        position = Math.max(0, Math.min(clipLength, target));
        changeStatus(status);
    }

    synchronized void sendCommand(String command) throws SimplePlayerException {
        checkMedia();
        lastCommand = command;
    }

    /**
     * Sends onStatusChanged to every registered callback, one at a time and in order, off the
     * calling connection.
     */
    private void changeStatus(PlayerStatus newStatus) {
        status = newStatus;
        StatusChangedArgs args = new StatusChangedArgs();
        args.deviceUuid = device.uuid;
        args.status = newStatus;
        args.position = position;
        args.isSet[0] = true;
        for (Listener callback : callbacks) {
            notifier.execute(() -> send(callback, args));
        }
    }

    /**
     * A one-way call over a WhisperLink connection to the callback's inet route.
     */
    private void send(Listener callback, StatusChangedArgs args) {
        Route route = callback.device == null || callback.device.routes == null ? null : callback.device.routes.get("inet");
        if (route == null) {
            Log2.warn("PlayerStandIn", "No inet route for callback " + callback.description, null);
            return;
        }
        WhisperLinkTransport transport = new WhisperLinkTransport(new TSocket(route.ipv4, route.unsecurePort, 5000), null,
                callback.description, device, callback.device, true, null, null, "inet", null, false, null, 0, null, null, null);
        try {
            transport.open();
            TProtocol protocol = transport.getProtocol();
            protocol.writeMessageBegin(new TMessage("onStatusChanged", TMessageType.ONEWAY, ++seqId));
            args.write(protocol);
            protocol.writeMessageEnd();
            protocol.getTransport().flush();
        } catch (TException e) {
            Log2.warn("PlayerStandIn", "Status callback failed: " + e.getMessage(), null);
        } finally {
            transport.close();
        }
    }
}
