package core;

import app.cache.transport.CacheTransport;
import app.cache.transport.CacheTransportFactory;
import app.cache.transport.ChannelFactory;
import app.cache.transport.ChannelInfo;
import app.cache.transport.InetChannelFactory;
import app.cache.transport.InetTransportFactory;
import app.cache.transport.SupportedChannel;
import app.cache.transport.TransportFactory;
import app.cache.transport.WhisperLinkServerTransport;
import app.connection.Log2;
import app.connection.TaskRunner;
import app.connection.ThreadPool;
import app.connection.TransportUtils;
import app.server.Callback;
import app.server.WhisperPlayServer;
import core.registry.ListenerRegistry;
import discovery.rpc.Device;
import discovery.rpc.Route;
import router.CallbackRouter;
import router.RegistrarService;
import router.RemoteServiceHandler;
import router.ThreadPoolServiceRouter;
import settings.impl.SettingsMonitor;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * The hub of the library in this process: the local device and app, the channels services are
 * offered on (in order), the factories opening them, optional services by type, the servers and
 * their listener roles, and the settings.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    public Device localDevice;
    public String appId;
    public final Map<String, ChannelInfo> channels = Collections.synchronizedMap(new LinkedHashMap<String, ChannelInfo>());
    /**
     * Channels inside this device, by name.
     */
    public final Map<String, TransportFactory> transportFactories = new ConcurrentHashMap<>();
    /**
     * Channels to other devices, by name.
     */
    public final Map<String, ChannelFactory> channelFactories = new ConcurrentHashMap<>();
    public final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    public final ListenerRegistry serviceListeners = new ListenerRegistry();
    public final SettingsMonitor remoteSettings = new SettingsMonitor();
    /**
     * The channel this device's services are reached on from inside it, e.g. by the router.
     */
    public String localChannel = "inet";
    /**
     * Accounts signed in on this device, by user id; there is no sign-in service, so none unless
     * one is added.
     */
    public final Map<String, UserInfo> accounts = new ConcurrentHashMap<>();
    public String currentUserId;

    public static final String HOST = "127.0.0.1";
    /**
     * Setting: the loopback port other devices reach this one's router on (0: any free port).
     */
    public static final String ROUTER_PORT_SETTING = "inet.router_port";
    public RegistrarService registrar;
    public WhisperPlayServer systemServer;
    public ThreadPoolServiceRouter router;
    public ThreadPool routerPool;

    public static class UserInfo {
        public final String accountId;

        public UserInfo(String accountId) {
            this.accountId = accountId;
        }

        public String getAccountId() {
            return accountId;
        }
    }

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The local device's uuid.
     */
    public String getLocalId() {
        Device device = localDevice;
        return device == null ? null : device.uuid;
    }

    public ChannelFactory getChannelFactory(String channel) {
        return channel == null ? null : channelFactories.get(channel);
    }

    public boolean hasService(Class<?> type) {
        return services.containsKey(type);
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public RemoteSettings getRemoteSettings() {
        return remoteSettings;
    }

    public static UserInfo getUserInfo() {
        UserInfo info = INSTANCE.findAccount(null, INSTANCE.currentUserId);
        return info == null ? new UserInfo(null) : info;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * The account of userId, of any type when type is null; null when none is signed in.
     */
    public UserInfo findAccount(String type, String userId) {
        return userId == null ? null : accounts.get(userId);
    }

    /**
     * Start of the names of this app's callbacks.
     */
    public String getPrefix() {
        return appId;
    }

    public String getLocalChannelName() {
        return localChannel;
    }

    public String setting(String key, String defaultValue) {
        String value = remoteSettings.values.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The library's start: this device named deviceName, its channels ("cache" inside the
     * process, "inet" on the loopback address), the registrar on the cache channel, the system
     * services (registrar, device services and the filter subscriptions' CallbackRouter) on a
     * WhisperPlayServer, discovery, and the router taking other devices' connections on the port
     * of ROUTER_PORT_SETTING.
     */
    public synchronized void start(String appId, String deviceName) throws TException {
        if (registrar != null) {
            throw new IllegalStateException("Already started");
        }
        TServerSocket routerSocket = new TServerSocket(
                new InetSocketAddress(HOST, Integer.parseInt(setting(ROUTER_PORT_SETTING, "49155"))));
        Route route = new Route();
        route.ipv4 = HOST;
        route.setUnsecurePort(routerSocket.getServerSocket().getLocalPort());
        Device device = new Device();
        device.uuid = UUID.randomUUID().toString();
        device.name = deviceName;
        device.routes = new HashMap<String, Route>();
        device.routes.put("inet", route);
        this.appId = appId;
        this.localDevice = device;
        transportFactories.put("cache", new CacheTransportFactory());
        transportFactories.put("inet", new InetTransportFactory());
        channelFactories.put("inet", new InetChannelFactory());
        channels.put("cache", new SupportedChannel("cache", true));
        channels.put("inet", new SupportedChannel("inet", true));

        registrar = new RegistrarService();
        registrar.initialize();
        CacheTransport.registry.put(TransportUtils.REGISTRAR_SID, registrar);
        RemoteServiceHandler deviceServices = new RemoteServiceHandler(registrar);
        WhisperPlayServer.ServerArgs args = new WhisperPlayServer.ServerArgs(Arrays.<Callback>asList(registrar, deviceServices, registrar.callbackRouter));
        args.name = "system";
        systemServer = new WhisperPlayServer(args);
        systemServer.start();
        registrar.systemServices.put(TransportUtils.REGISTRAR_SID, registrar.getDescription());
        registrar.systemServices.put(TransportUtils.DEVICE_SERVICES_SID, deviceServices.getDescription());
        registrar.systemServices.put(CallbackRouter.DESCRIPTION.sid, CallbackRouter.DESCRIPTION);
        registrar.start();

        routerPool = new ThreadPool("Router_inet");
        routerPool.start(20, null, true);
        router = new ThreadPoolServiceRouter(new WhisperLinkServerTransport(routerSocket, "inet"), registrar, false, routerPool, "inet");
        final ThreadPoolServiceRouter inetRouter = router;
        TaskRunner.runNamed("Router_inet", new Runnable() {
            @Override
            public void run() {
                try {
                    inetRouter.serve();
                } catch (TTransportException e) {
                    Log2.warn("ServiceManager", "Router stopped", e);
                }
            }
        });
    }

    /**
     * Stops what start started; the hub can be started again.
     */
    public synchronized void stop() {
        if (registrar == null) {
            return;
        }
        router.stop();
        systemServer.stop();
        serviceListeners.servers.remove(systemServer);
        registrar.stopDiscovery();
        registrar.stop();
        routerPool.shutdown(2000L, 1000L);
        CacheTransport.registry.remove(TransportUtils.REGISTRAR_SID);
        transportFactories.clear();
        channelFactories.clear();
        channels.clear();
        localDevice = null;
        registrar = null;
        systemServer = null;
        router = null;
        routerPool = null;
    }
}
