/*
 * Runs a Thrift server that hosts a list of service and callback handlers, each on every channel
 * it is allowed to use. It registers them with a device registry and hands each accepted
 * connection to a pooled worker. The constructor works out the channels for each handler and the
 * pool size. start or serve then initializes the handlers, starts the pool, registers everything
 * (rolling back on failure) and launches one listener task per channel transport. Each listener
 * accepts clients, optionally attaches direct-connection info, and runs a ConnectionWorker that
 * feeds the handler's processor until the client leaves or the server stops. A remote setting
 * names the services under a one-connection-per-remote-device policy, which listeners enforce by
 * closing the older connection from the same device.
 */
package app.server;

import android.util.JsonReader;

import core.ServiceManager;
import core.RemoteSettings;
import core.listeners.ConnectionListener;
import core.listeners.LifecycleListener;
import core.listeners.RestartListener;
import core.listeners.ServerEventListener;
import core.listeners.ShutdownListener;
import core.listeners.StateListener;
import core.registry.ListenerRegistry;
import discovery.rpc.Description;
import discovery.rpc.DescriptionFilter;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.ExplorerServiceClient;
import discovery.rpc.Listener;
import app.cache.transport.AuthTokenManager;
import app.cache.transport.ChannelFactory;
import app.cache.transport.ChannelInfo;
import app.cache.transport.CacheTransport;
import app.cache.transport.NullServerTransport;
import app.cache.transport.SupportedChannel;
import app.cache.transport.TransportProvider;
import app.cache.transport.WhisperLinkServerTransport;
import app.cache.transport.WhisperLinkTransport;
import app.connection.Log2;
import app.connection.ServiceConnection;
import app.connection.TaskRunner;
import app.connection.ThreadPool;
import app.connection.TransportUtils;
import app.common.text.StringUtils;
import settings.impl.SettingsMonitor;
import shared.strings.Strings;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Also acts as an Executor that forwards tasks to its own pool. The instance monitor guards start,
 * stop, changes to serverTransports and the creation of external transports.
 */
public class WhisperPlayServer extends TServer implements Executor {
    /**
     * Set by stopServer and cleared by start and serve. Every listener loop and worker loop polls
     * it, so volatile makes the change visible without taking a lock.
     */
    public volatile boolean stopped;
    public final List<Callback> services;
    /**
     * Filled once in the constructor with the channel names each handler may use. A handler whose
     * channel lookup threw gets no entry.
     */
    public final Map<Callback, List<String>> serviceToChannels;
    /**
     * Listener tasks of the running server. initializeServices creates the list, registration and
     * getOrCreateTransport append to it, and stopServer sets it to null.
     */
    public List<ServerTransportThread> serverTransports;
    public final ThreadPool threadPool;
    /**
     * Pool size fixed in the constructor: the larger of maxThreads and one more than the total
     * number of handler channels.
     */
    public final int threadCount;
    /**
     * Maps service id to channel name to the plain and authenticated external transports built by
     * getOrCreateTransport. stopServer clears it.
     */
    public Map<String, Map<String, TransportPair>> transportsByService;
    /**
     * Static and shared by all servers. Maps each worker thread to the client transport it is
     * serving, so code running on that thread can find it. Workers remove their entry when they
     * finish.
     */
    public static Map<Thread, TTransport> transportsByThread = Collections.synchronizedMap(new HashMap());
    /**
     * Per-thread copy of the same client transport. It is set at the start of
     * ConnectionWorker.doRun and removed in that method's finally block.
     */
    public static ThreadLocal<TTransport> currentTransport = new ThreadLocal();
    /**
     * Holds one entry per live client connection. An entry is added when a worker starts and
     * removed by equality when it ends. dumpConnectionInfos locks the list while iterating.
     */
    public List<ConnectionInfo> connectionInfos = Collections.synchronizedList(new ArrayList());
    /**
     * Service ids whose transport came back as a cache transport. Their CacheTransport.registry
     * entries are removed in stopServer.
     */
    public List<String> cachedTransportSids;
    /**
     * Service ids under the one-per-remote-device policy. The set is empty until
     * applyConnectionPolicy first runs in start, and after that it is replaced as a whole set
     * rather than edited.
     */
    public Set<String> enabledServiceIds = new HashSet();
    /**
     * Both a change and a query of the policy setting pass the new value straight to
     * applyConnectionPolicy.
     */
    public RemoteSettings.Listener settingsListener = new RemoteSettings.Listener() {
        public void onSettingsChange(RemoteSettings.Scope scope, String key, String value) {
            applyConnectionPolicy(value);
        }

        public void onSettingsQuery(RemoteSettings.Scope scope, String key, String value) {
            applyConnectionPolicy(value);
        }
    };

    public WhisperPlayServer(ServerArgs mSrvArgs) {
        super(mSrvArgs);
        this.services = mSrvArgs.services;
        this.serviceToChannels = new HashMap();
        // Pool thread names start with WPServer_ followed by the server name from the args.
        this.threadPool = new ThreadPool(Strings.builderOf("WPServer_").append(mSrvArgs.name).toString());
        int mServerThreadCount = mSrvArgs.maxThreads;
        int serverSupportedChannelCount = 0;
        // Each channel value is cast to SupportedChannel, so the table must hold only that type.
        // Only channels reporting isSupported are kept.
        Collection<ChannelInfo> channels = ServiceManager.getInstance().channels.values();
        List<ChannelInfo> supportedChannels = new ArrayList<>(channels.size());
        if (channels.size() > 0) {
            Iterator<ChannelInfo> channelItr = channels.iterator();

            while(channelItr.hasNext()) {
                SupportedChannel channel = (SupportedChannel)channelItr.next();
                if (channel.isSupported()) {
                    supportedChannels.add(channel);
                }
            }
        } else {
            // With no channels at all, the list becomes null rather than empty, and so does the
            // array built from it.
            supportedChannels = null;
        }

        ChannelInfo[] allSupportedChannels = supportedChannels == null ? null : supportedChannels.toArray(new ChannelInfo[supportedChannels.size()]);
        Iterator<Callback> serviceItr = this.services.iterator();

        Callback callback;
        // Each handler's channel list comes from collectSupportedChannels. Any exception there is
        // logged and that handler is skipped, so construction does not fail.
        while(serviceItr.hasNext()) {
            callback = serviceItr.next();
            if (callback == null) {
                Log2.warn("WPServer", "service/callback is null", null);
            } else {
                try {
                    List<String> channelsForCallback = this.collectSupportedChannels(callback, allSupportedChannels);
                    Log2.info("WPServer", "Looking at processor :" + callback + ": supported channels :" + channelsForCallback, null);
                    serverSupportedChannelCount += channelsForCallback.size();
                    this.serviceToChannels.put(callback, channelsForCallback);
                } catch (Exception e) {
                    Log2.error("WPServer", "Failed to Register Processor", e);
                }
            }
        }

        Log2.info("WPServer", "Total supported channels :" + serverSupportedChannelCount, null);
        // One thread more than the number of supported channels at minimum
        serverSupportedChannelCount++;
        // Worked example: maxThreads 20 with three channels across all handlers gives max(20, 4) =
        // 20 threads. maxThreads 2 with five channels gives max(2, 6) = 6.
        this.threadCount = mServerThreadCount > serverSupportedChannelCount ? mServerThreadCount : serverSupportedChannelCount;
        if (this.threadCount <= 0) {
            throw new IllegalArgumentException(Strings.builderOf("Cannot initialize thread pool. Threads calculated :", this.threadCount, ". Min threads required :", serverSupportedChannelCount, ". Max threads required :").append(mServerThreadCount).toString());
        } else {
            this.transportsByService = new HashMap();
            ListenerRegistry listenerRegistry = ServiceManager.getInstance().serviceListeners;
            // This class implements none of these listener interfaces itself, so each check passes
            // only for a subclass that does. The server itself is always added to the registry's
            // servers list.
            if (this instanceof LifecycleListener) {
                listenerRegistry.lifecycleListeners.add((LifecycleListener)this);
            }

            if (this instanceof StateListener) {
                listenerRegistry.stateListeners.add((StateListener)this);
            }

            if (this instanceof ShutdownListener) {
                listenerRegistry.shutdownListeners.add((ShutdownListener)this);
            }

            if (this instanceof RestartListener) {
                listenerRegistry.restartListeners.add((RestartListener)this);
            }

            if (this instanceof ConnectionListener) {
                listenerRegistry.connectionListeners.add((ConnectionListener)this);
            }

            listenerRegistry.servers.add(this);
            if (this instanceof ServerEventListener) {
                listenerRegistry.serverEventListeners.add((ServerEventListener)this);
            }

        }
    }

    /**
     * Returns the names of the channels this handler may use, asking the handler first. DENY drops
     * the channel, ALLOW keeps it, and any other answer falls back to an account check.
     */
    public final ArrayList<String> collectSupportedChannels(Callback callback, ChannelInfo[] channelInfos) {
        ArrayList<String> channelsForCallback = new ArrayList();

        boolean isAllowed;
        for (ChannelInfo channelInfo : channelInfos) {
            Callback.AccessDecision accessDecision = callback.checkAccess(channelInfo);
            if (accessDecision == Callback.AccessDecision.DENY) {
                isAllowed = false;
            } else if (accessDecision == Callback.AccessDecision.ALLOW) {
                isAllowed = true;
            } else {
                String currentUserId = ServiceManager.getInstance().getCurrentUserId();
                // If no account is found for the current user id, every channel passes. Otherwise
                // only the channel whose name equals that user id passes. Example: user id u1 with
                // an account keeps channel u1 and drops channel u2.
                isAllowed = ServiceManager.getInstance().findAccount(null, currentUserId) == null || channelInfo.getName().equals(currentUserId);
            }

            if (isAllowed) {
                Log2.info("WPServer", Strings.builderOf("Adding ").append(channelInfo.getName()).append(" for ").append(callback.toString()).toString(), null);
                channelsForCallback.add(channelInfo.getName());
            }
        }

        return channelsForCallback;
    }

    /**
     * Closes the registry session opened by createSession. Every register and deregister path ends
     * here.
     */
    public void releaseSession(ServiceConnection<DeviceServiceIface, ExplorerServiceClient> mConnection) {
        mConnection.close();
    }

    /**
     * Builds the listener task for one handler on one channel. It returns null when the transport
     * is a cache transport or could not be created.
     */
    public final ServerTransportThread createServerTransport(Callback callback, String channel, Description desc) {
        try {
            TransportProvider transportProvider = TransportProvider.Holder.instance;
            TServerTransport serverTransport =  transportProvider.createTransport(desc, transportProvider.channelFor(channel), callback.getTransportTimeout());
            // A NullServerTransport means the service is served from the cache. Its sid is
            // recorded, the handler's cache entry is published under that sid, and no listener
            // task is returned.
            if (!(serverTransport instanceof NullServerTransport)) {
                Log2.info("WPServer", "server transport, sid=" + desc.sid, null);
                return new ServerTransportThread(serverTransport, desc.sid, channel);
            }

            Log2.info("WPServer", "cache transport, sid=" + desc.sid, null);
            if (this.cachedTransportSids == null) {
                this.cachedTransportSids = new ArrayList();
            }
            this.cachedTransportSids.add(desc.sid);
            CacheTransport.registry.put(desc.sid, callback.getCacheEntry());
        } catch (TTransportException e) {
            // A transport failure is logged with the sid, or with the handler's toString when it
            // has no description. It yields null, so registration carries on with the other
            // channels.
            Log2.error("WPServer", Strings.builderOf("Failed to load a transport: ", channel, " for service: ").append(callback.getDescription() == null ? callback.toString() : callback.getDescription().sid).toString(), null);
        }

        return null;
    }

    /**
     * Adds one listener per channel to serverTransports and skips channels that produced null.
     * initializeServices must have created that list first.
     */
    public final void registerTransports(Callback callback, List<String> channels, Description desc) {
        Iterator<String> channelItr = channels.iterator();

        while(channelItr.hasNext()) {
            String channel = channelItr.next();
            ServerTransportThread transport = this.createServerTransport(callback, channel, desc);
            if (transport != null) {
                this.serverTransports.add(transport);
            }
        }

    }

    /**
     * Executor entry point. Tasks go into the server's own pool, and a full pool is logged and the
     * rejection rethrown to the caller.
     */
    @Override
    public void execute(Runnable runnable) {
        try {
            this.threadPool.submit("execute", runnable);
        } catch (RejectedExecutionException e) {
            Log2.error("WPServer", "Thread pool full.", e);
            throw e;
        }
    }

    /**
     * Opens one registry session and removes every handler from it according to its kind. The
     * session is closed in the finally block, even when a removal throws.
     */
    public final void deregisterAll() throws TException {
        Log2.info("WPServer", "Deregistering " + this, null);
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> connection;
        connection = this.createSession();
        DeviceServiceIface deviceService = this.getRegistry(connection);
        Iterator<Callback> serviceItr = this.services.iterator();

        try {
            while(serviceItr.hasNext()) {
                Callback callback = serviceItr.next();
                // Anything that is not a ServiceEntry is cast to CallbackService, so the services
                // list may hold only these two kinds.
                if (callback instanceof ServiceEntry) {
                    this.deregisterService((ServiceEntry)callback, deviceService);
                } else {
                    this.deregisterCallback((CallbackService)callback, deviceService);
                }
            }
        } finally {
            this.releaseSession(connection);
        }
    }

    /**
     * Nothing is removed when the callback has no listener or its listener has no description.
     */
    public void deregisterCallback(CallbackService callbackService, DeviceServiceIface deviceService) {
        Listener mListener = callbackService.getListener();
        if (mListener != null && mListener.description != null) {
            Log2.info("WPServer", Strings.builderOf("Deregistering callback=").append(mListener.description.sid).append(" ").append(this).append(" ").append(deviceService).toString(), null);
            deviceService.removeRegistrarListener(mListener);
        }
    }

    /**
     * Registers under the registry prefix, appending _ and the callback name when that name isn't
     * blank: prefix p with name chat gives p_chat, and a blank name gives just p. Access level,
     * version and security come from the callback's own description, and the registry's result is
     * stored back on the callback.
     */
    public void registerCallback(CallbackService callbackService, DeviceServiceIface deviceService, String channel) {
        Description serviceDesc = callbackService.getDescription();
        String callbackName = callbackService.getCallbackName();
        callbackService.setRegistration(deviceService.registerCallback(
                ServiceManager.getInstance().getPrefix() + (StringUtils.isBlank(callbackName) ? "" :
                        Strings.concat("_", callbackName)), channel, serviceDesc.accessLevel, serviceDesc.version, serviceDesc.security)
        );
    }

    /**
     * Handlers without a description are skipped. Otherwise the description is passed to the
     * registry for removal.
     */
    public void deregisterService(ServiceEntry entry, DeviceServiceIface deviceService) {
        Description serviceDesc = entry.getDescription();
        if (serviceDesc != null) {
            Log2.info("WPServer", Strings.builderOf("Deregistering service=").append(serviceDesc.sid).append(" ").append(this).append(" ").append(deviceService).toString(), null);
            deviceService.deregisterService(serviceDesc);
        }
    }

    /**
     * Linear search for the first handler whose class is exactly cls; subclasses don't match.
     * Returns null when none matches.
     */
    public Callback getServiceByClass(Class<?> cls) {
        Iterator<Callback> serviceItr = this.services.iterator();

        Callback service;
        do {
            if (!serviceItr.hasNext()) {
                return null;
            }

            service = serviceItr.next();
        } while(service.getClass() != cls);

        return service;
    }

    /**
     * Finds a handler by sid. A callback's sid comes from its registry listener and a service's
     * sid from its own description. Callbacks without a listener never match, and null is returned
     * when nothing matches.
     */
    public Callback getServiceById(String sid) {
        Iterator<Callback> serviceItr = this.services.iterator();

        String serviceId;
        Callback service;
        do {
            if (!serviceItr.hasNext()) {
                return null;
            }

            service = serviceItr.next();
            serviceId = null;

            Listener callbackListener;
            if (service instanceof CallbackService) {
                CallbackService callbackService = (CallbackService)service;
                callbackListener = callbackService.getListener();
                if (callbackListener != null) {
                    serviceId = callbackListener.description.sid;
                }
            } else {
                serviceId = service.getDescription().sid;
            }
        } while(serviceId == null || !serviceId.equals(sid));

        return service;
    }

    public DeviceServiceIface getRegistry(ServiceConnection<DeviceServiceIface, ExplorerServiceClient> connection) throws TException {
        return connection.connect();
    }

    /**
     * Must run before registerAll. It gives registerTransports a fresh list to append to and
     * starts the pool that listeners and workers run on. Then each handler's initialize is called.
     */
    public final void initializeServices() {
        this.serverTransports = new ArrayList();
        this.threadPool.start(this.threadCount, null, true);
        if (this.services != null) {
            Iterator<Callback> serviceItr = this.services.iterator();

            while(serviceItr.hasNext()) {
                Callback callback = serviceItr.next();
                callback.initialize();
            }
        }
    }

    /**
     * Each call opens a new registrar session; callers close it through releaseSession.
     */
    public ServiceConnection<DeviceServiceIface, ExplorerServiceClient> createSession() throws TException {
        return TransportUtils.createRegistrar();
    }

    /**
     * Second half of a stop, run inline or on its own thread. It shuts the pool down with the
     * given timeouts, turns serving off and wakes threads waiting on the server's monitor, then
     * tells each handler to stop. A handler that throws is logged, and the remaining handlers
     * still get stop.
     */
    public final void finishStop(long mStopTimeout, long mGraceTimeout) {
        this.threadPool.shutdown(mStopTimeout, mGraceTimeout);
        synchronized(this) {
            this.setServing(false);
            this.notifyAll();
        }

        Log2.info("WPServer", "WPServer stopped, notifying listeners. " + this, null);
        Iterator<Callback> serviceItr = this.services.iterator();

        while(serviceItr.hasNext()) {
            Callback callback = serviceItr.next();

            try {
                callback.stop();
            } catch (Exception e) {
                Log2.warn("WPServer", "Processor exception when handling server stop notification. " + this, e);
            }
        }

    }

    /**
     * Logs every live connection, one per line. It holds the list's lock so workers can't add or
     * remove entries during the walk.
     */
    public final void dumpConnectionInfos(String reason) {
        synchronized(this.connectionInfos) {
            StringBuilder sb = new StringBuilder("ConnectionInfos: " + reason);

            for (ConnectionInfo connInfo : this.connectionInfos) {
                sb.append("\n");
                sb.append(connInfo.toString());
            }

            Log2.debug("WPServer", sb.toString(), null);
        }
    }

    /**
     * Registration is all-or-nothing. Handlers registered so far are collected; the first failure
     * deregisters all of them, closes the session and throws a TException wrapping the cause.
     */
    public final void registerAll() throws TException {
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> connection = this.createSession();
        DeviceServiceIface deviceService = this.getRegistry(connection);
        ArrayList<Callback> registeredServices = new ArrayList();
        Iterator<Callback> serviceItr = this.services.iterator();

        while(serviceItr.hasNext()) {
            Callback callback = serviceItr.next();
            if (callback == null) {
                Log2.warn("WPServer", "service/callback is null", null);
            } else {
                try {
                    // This is the channel list computed in the constructor; registerTransports
                    // creates one listener per entry.
                    List<String> channels = this.serviceToChannels.get(callback);
                    CallbackService callbackService;
                    if (callback instanceof ServiceEntry) {
                        ServiceEntry serviceEntry = (ServiceEntry)callback;
                        Log2.info("WPServer", "Registering service=" + callback.getDescription().sid + " " + this + " " + deviceService, null);
                        // A service first gets its listeners, keyed by its own description, and is
                        // then registered on all its channels.
                        this.registerTransports(callback, channels, callback.getDescription());
                        serviceEntry.register(deviceService, channels);
                    } else {
                        callbackService = (CallbackService)callback;
                        // A callback is registered on its first channel only. Its listeners are
                        // then built from getListener().description, which is read after
                        // registerCallback returns.
                        this.registerCallback(callbackService, deviceService, channels.get(0));
                        Log2.info("WPServer", "Registered callback=" + callbackService.getListener().description.sid + " " + this + " " + deviceService, null);
                        this.registerTransports(callback, channels, callbackService.getListener().description);
                    }

                    registeredServices.add(callback);
                } catch (Exception e) {
                    Log2.error("WPServer", Strings.builderOf("Failed to register ").append(callback instanceof ServiceEntry ? "service" : "callback").toString(), e);
                    // The rollback covers only the handlers registered before the failing one.
                    Iterator<Callback> registeredItr = registeredServices.iterator();

                    while(registeredItr.hasNext()) {
                        Callback registeredService = registeredItr.next();
                        if (registeredService instanceof ServiceEntry) {
                            this.deregisterService((ServiceEntry)registeredService, deviceService);
                        } else {
                            this.deregisterCallback((CallbackService)registeredService, deviceService);
                        }
                    }

                    this.releaseSession(connection);
                    throw new TException("Failed to register processor", e);
                }
            }
        }

        // Reached only when every non-null handler was registered.
        this.releaseSession(connection);
    }

    /**
     * Blocking entry point, ignored while already serving. Unlike start, it neither subscribes to
     * the policy setting nor calls each handler's start. A registration failure surfaces as a
     * RuntimeException.
     */
    @Override
    public void serve() {
        if (!this.isServing()) {
            this.initializeServices();
            ServerTransportThread serverTransportThread = null;
            this.stopped = false;
            this.setServing(true);

            try {
                this.registerAll();
            } catch (TException e) {
                throw new RuntimeException("Failed to register services.", e);
            }

            synchronized(this) {
                int i;
                // All listeners except the last go to the pool; the loop bound of size - 1 leaves
                // the last one for the calling thread. Example: with three listeners, indexes 0
                // and 1 are pooled and index 2 runs here.
                for(i = 0; i < this.serverTransports.size() - 1; ++i) {
                    try {
                        this.threadPool.execute(this.serverTransports.get(i));
                    } catch (RejectedExecutionException e) {
                        // A full pool aborts serving. A counter metric named after the service id,
                        // or after the account id when the service id is empty, is recorded. Live
                        // connections are then dumped and the failure is thrown.
                        String serviceId = this.serverTransports.get(i).serviceId;
                        String accountId = StringUtils.isEmpty(serviceId) ? ServiceManager.getUserInfo().getAccountId() : serviceId;
                        Log2.recordMetric(null, "SERVER_START_FAILURE_" + accountId, Log2.LogMetrics.MetricType.COUNTER, 1.0D);
                        Log2.error("WPServer", "Failed to execute server listener. Thread pool full. Error Message :" + e.getMessage(), null);
                        this.dumpConnectionInfos("serve(): RejectedExecutionException");
                        throw new RuntimeException("Failed to start listener as the thread pool is full.");
                    }
                }

                ServerTransportThread mServerTransportThread;
                if (this.serverTransports.size() > 0) {
                    mServerTransportThread = this.serverTransports.get(this.serverTransports.size() - 1);
                } else {
                    mServerTransportThread = null;
                }

                serverTransportThread = mServerTransportThread;
            }

            // Runs the last listener on the calling thread, so serve returns only once that
            // listener's accept loop ends. With no listeners it returns at once.
            if (serverTransportThread != null) {
                Log2.info("WPServer", "Running servertransport on main thread.", null);
                serverTransportThread.run();
            }

        }
    }

    /**
     * Stops with a 10 s grace timeout and a 20 s stop timeout, deregisters the handlers, and
     * finishes the stop on a separate thread.
     */
    @Override
    public void stop() {
        synchronized(this) {
            this.stopServer(10000L, 20000L, false, true);
        }
    }

    /**
     * Non-blocking entry point that does nothing while already serving. Every listener goes to the
     * pool and the call returns. A registration failure stops the server again before the
     * exception is rethrown.
     */
    public void start() throws TException {
        synchronized(this) {
            if (this.isServing()) {
                return;
            }

            this.stopped = false;
            this.setServing(true);
            this.initializeServices();

            try {
                this.registerAll();
            } catch (RuntimeException e) {
                this.stop();
                throw e;
            } catch (TException e) {
                this.stop();
                throw e;
            }

            // Subscribes to the policy setting with a default value, then applies that same
            // default at once. This sets enabledServiceIds before any listener runs and reads it.
            RemoteSettings settings = ServiceManager.getInstance().getRemoteSettings();
            ((SettingsMonitor)settings).addListener(RemoteSettings.Scope.AppLocal, "whisperplay.conn_policy_one_per_remote_device", "{\"serviceIds\": [\"amzn.aiv.messaging\"]}", this.settingsListener);
            this.applyConnectionPolicy("{\"serviceIds\": [\"amzn.aiv.messaging\"]}");

            // Unlike serve, every listener goes to the pool. A full pool records the same metric
            // and throws in the same way as in serve.
            for(int i = 0; i < this.serverTransports.size(); ++i) {
                try {
                    this.threadPool.execute(this.serverTransports.get(i));
                } catch (RejectedExecutionException e) {

                    String serviceId = this.serverTransports.get(i).serviceId;
                    String accountId = StringUtils.isEmpty(serviceId) ? ServiceManager.getUserInfo().getAccountId() : serviceId;
                    Log2.recordMetric(null, "SERVER_START_FAILURE_" + accountId, Log2.LogMetrics.MetricType.COUNTER, 1.0D);
                    Log2.error("WPServer", "Failed to execute server listener. Thread pool full. Error Message :" + e.getMessage(), null);
                    this.dumpConnectionInfos("start(): RejectedExecutionException");
                    throw new RuntimeException("Failed to start listener as the thread pool is full.");
                }
            }
            // Handlers are started only after every listener has been submitted.
            Iterator<Callback> listenerItr = services.iterator();

            while(listenerItr.hasNext()) {
                Callback callback = listenerItr.next();
                callback.start();
            }

        }
    }

    /**
     * Does nothing unless the server is serving and not yet stopped, so repeated calls return at
     * once. The first timeout is the grace timeout and the second is the stop timeout.
     */
    public final synchronized void stopServer(long mGraceTimeout, long mStopTimeout, boolean mDoNotFinishStopInNewThread, boolean mDeregister) {
        if (this.isServing() && !this.stopped) {
            RemoteSettings settings = ServiceManager.getInstance().getRemoteSettings();
            RemoteSettings.Scope scope = RemoteSettings.Scope.AppLocal;
            RemoteSettings.Listener listener = this.settingsListener;
            SettingsMonitor settingsMonitor = (SettingsMonitor)settings;
            // Builds a subscription with the same scope, key and listener that start added, and
            // removes it under the monitor's listener lock. After this, policy changes no longer
            // reach this server.
            SettingsMonitor.SettingsSubscription subscription = settingsMonitor.new SettingsSubscription(scope, "whisperplay.conn_policy_one_per_remote_device", listener);
            synchronized(settingsMonitor.listeners) {
                settingsMonitor.listeners.remove(subscription);
            }

            // Deregistration failures are only logged; the rest of the stop still runs.
            if (mDeregister) {
                try {
                    Log2.info("WPServer", "stopping WPServer " + this, null);
                    this.deregisterAll();
                } catch (TException e) {
                    Log2.warn("WPServer", "Failed to deregister services. " + this, e);
                }
            }

            if (this.cachedTransportSids != null) {
                Iterator<String> sidItr = this.cachedTransportSids.iterator();

                while(sidItr.hasNext()) {
                    String sid = sidItr.next();
                    CacheTransport.registry.remove(sid);
                }

                this.cachedTransportSids.clear();
            }

            // stopped is set before listeners are interrupted. The accept loops then see it and
            // exit without counting the interrupt as a failure.
            this.stopped = true;
            if (this.serverTransports != null) {
                for( ServerTransportThread serverTransport : this.serverTransports) {
                    try {
                        serverTransport.interrupt();
                    } catch (Exception e) {
                        Log2.warn("WPServer", "Problem interrupting server transport. " + this, e);
                    }
                }

                // Setting the list to null makes applyConnectionPolicy and the listener restart
                // path skip the old listeners.
                this.serverTransports = null;
            }

            // Emptying the cache makes getOrCreateTransport build new external transports when
            // next asked.
            this.transportsByService.clear();
            // A negative stop timeout becomes 20000. A negative grace timeout, or one above the
            // stop timeout, becomes half the stop timeout. Example: grace 30000 with stop 20000
            // gives grace 10000; stop() passes 10000 and 20000, which stay unchanged.
            long stopTimeout = mStopTimeout < 0L ? 20000L : mStopTimeout;
            long graceTimeout = mGraceTimeout < 0L || mGraceTimeout > stopTimeout ? stopTimeout / 2L : mGraceTimeout;
            // finishStop waits on the pool shutdown. Running it on a named thread keeps the
            // caller, which holds the server's monitor, from blocking on it.
            if (mDoNotFinishStopInNewThread) {
                this.finishStop(stopTimeout, graceTimeout);
            } else {
                TaskRunner.runNamed("WPServer_Stop", new Runnable() {
                    @Override
                    public void run() {
                    finishStop(stopTimeout, graceTimeout);
                    }
                });
            }

        }
    }

    /**
     * Returns false here, so exited listeners are replaced only where an override returns true.
     */
    public boolean shouldRestartOnExit() {
        return false;
    }

    /**
     * Reads the policy value as a JSON object whose only allowed key is serviceIds, an array of
     * strings. Example: {"serviceIds": ["a", "b"]} yields the set {a, b}.
     */
    public final void applyConnectionPolicy(String value) {
        RemoteSettings settings = ServiceManager.getInstance().getRemoteSettings();
        Set<String> newServiceIds = new HashSet();
        newServiceIds.add("amzn.aiv.messaging");
        Set<String> serviceIds = new HashSet();
        // An empty value clears the policy; a malformed one keeps the default service
        boolean isOK = true;
        if (!StringUtils.isBlank(value)) {
            JsonReader reader = null;

            try {
                reader = new JsonReader(new StringReader(value));
                reader.beginObject();

                while(reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("serviceIds")) {
                        reader.beginArray();

                        while(reader.hasNext()) {
                            String id = reader.nextString();
                            serviceIds.add(id);
                        }

                        reader.endArray();
                    } else {
                        // Any other key aborts parsing through the catch below.
                        throw new IllegalArgumentException("Unknown JSON name=" + name);
                    }
                }
            } catch (Exception e) {
                isOK = false;
                Log2.error("RemoteSettingsMonitorImpl", ((SettingsMonitor)settings).logPrefix + "CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE parse error on value=" + value, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }

            }
        }

        // On success the parsed set, which may be empty, replaces the one-element default set.
        if (isOK) {
            newServiceIds = serviceIds;
        }

        Log2.debug("WPServer", Strings.builderOf("CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE curr services=").append(this.enabledServiceIds).append(" new services=").append(newServiceIds).toString(), null);
        // Listeners are updated only when the set actually changes. Each listener then re-reads
        // enabledServiceIds for its own service id, under the server's monitor.
        if (!newServiceIds.equals(this.enabledServiceIds)) {
            this.enabledServiceIds = newServiceIds;
            synchronized(this) {
                if (this.serverTransports != null) {
                    Iterator<ServerTransportThread> transportItr = this.serverTransports.iterator();

                    while(transportItr.hasNext()) {
                        ServerTransportThread st = transportItr.next();
                        st.updateOnePerDevicePolicy();
                    }
                }

            }
        }
    }

    /**
     * Acts only on a WhisperLinkTransport with appConnEnabled. It finds or builds an external
     * transport for this service on the same channel and asks the channel's factory for a
     * connection-info string. It then puts that string into the response headers, which the worker
     * writes later. Other transports are left untouched.
     */
    public static void attachConnectionInfo(WhisperPlayServer server, TTransport transport, String serviceId) throws WhisperPlayServer.ServerException {
        if (transport instanceof WhisperLinkTransport) {
            WhisperLinkTransport wlt = (WhisperLinkTransport)transport;
            if (wlt.appConnEnabled) {
                String channelName = wlt.channelName;
                boolean sslEnabled = false;
                Device localDevice = TransportUtils.getLocalDevice(false);
                DescriptionFilter filter = new DescriptionFilter();
                filter.sid = serviceId;
                filter.device = localDevice;
                Description desc = TransportUtils.findDescription(filter);
                // An authenticated transport is requested only when the local device's description
                // of this service exists and its security setting is enabled. Otherwise the plain
                // transport is used.
                if (desc != null) {
                    sslEnabled = TransportUtils.isSecurityEnabled(desc.security);
                }

                String conInfo;
                try {
                    TServerTransport sTrans = server.getOrCreateTransport(serviceId, channelName, sslEnabled);
                    // The returned transport is cast to WhisperLinkServerTransport to reach its
                    // inner transport. Any failure here, including that cast, becomes a
                    // ServerException, which the accept loop answers with response code 507.
                    conInfo = ServiceManager.getInstance().getChannelFactory(channelName).buildConnectionInfo(((WhisperLinkServerTransport)sTrans).serverTransport, sslEnabled);
                } catch (Exception e) {
                    throw new ServerException("Failed to get direct connection information", e);
                }

                Log2.debug("WPServer", "Direct connection info: " + conInfo, null);
                // The header map is created on demand, sized for this one entry.
                if (wlt.responseHeaders == null) {
                    wlt.responseHeaders = new HashMap(1);
                }

                wlt.responseHeaders.put("x-amzn-app-conn-info", conInfo);
            }
        }

    }

    /**
     * Transports are cached per service id, then per channel, then per auth flag: authHolder
     * when authenticated, plainHolder when plain. A newly built transport gets its own listener,
     * which is added to serverTransports and submitted to the pool right away. Pool rejection, a
     * missing channel factory, a missing delegate, or an unregistered AuthTokenManager all
     * propagate to the caller.
     */
    public final synchronized TServerTransport getOrCreateTransport(String serviceId, String channelName, boolean useAuth) throws TTransportException {
        TServerTransport transport = null;
        // A cache hit needs all three levels: the service id, then the channel, then the holder
        // for the requested auth flag.
        Map<String, TransportPair> transportsByChannel = this.transportsByService.get(serviceId);
        if (transportsByChannel != null) {
            TransportPair twin = transportsByChannel.get(channelName);
            if (twin != null) {
                ServerTransportHolder holder = useAuth ? twin.authHolder : twin.plainHolder;
                if (holder != null) {
                    transport = holder.transport;
                }
            }
        }

        if (transport != null) {
            return transport;
        }

        Log2.info("WPServer", "Creating external server transport for direct application connection", null);
        ChannelFactory channelFactory = ServiceManager.getInstance().getChannelFactory(channelName);
        if (channelFactory == null) {
            throw new TTransportException(Strings.concat("Failed to get external communication factory for channel: ", channelName));
        }

        TServerTransport delegateTransport;
        if (useAuth) {
            delegateTransport = channelFactory.createAppTransport();
        } else {
            delegateTransport = channelFactory.createPlainTransport();
        }

        if (delegateTransport == null) {
            throw new TTransportException(Strings.concat("Failed to get delegate external server transport for channel: ", channelName));
        }

        WhisperLinkServerTransport serverTransport;
        if (useAuth) {
            // Authenticated transports are built around the delegate by the registered
            // AuthTokenManager; plain ones wrap the delegate directly.
            if (!ServiceManager.getInstance().hasService(AuthTokenManager.class)) {
                throw new TTransportException("Failed to get the external server transport");
            }
            AuthTokenManager atm = (AuthTokenManager)ServiceManager.getInstance().getService(AuthTokenManager.class);
            serverTransport = atm.createServerTransport(delegateTransport, null, channelName, false, false);
        } else {
            serverTransport = new WhisperLinkServerTransport(delegateTransport, channelName);
        }

        // The new listener is cached under its service id and channel, and either map level is
        // created when absent. Only the holder for the given auth flag is replaced.
        ServerTransportThread st = new ServerTransportThread(serverTransport, serviceId, channelName);
        Map<String, TransportPair> channelMap = this.transportsByService.get(serviceId);
        if (channelMap == null) {
            channelMap = new HashMap();
            this.transportsByService.put(serviceId, channelMap);
        }

        TransportPair twin = channelMap.get(channelName);
        if (twin == null) {
            Log2.info("WPServer", "Map for channel :" + channelName + " not already present", null);
            twin = new TransportPair();
            channelMap.put(channelName, twin);
        }

        if (useAuth) {
            twin.authHolder = new ServerTransportHolder(serverTransport, st);
        } else {
            twin.plainHolder = new ServerTransportHolder(serverTransport, st);
        }

        // The listener is added to serverTransports so stopServer interrupts it, then submitted.
        // The index size - 1 is this st, which was just appended.
        this.serverTransports.add(st);
        this.threadPool.execute(this.serverTransports.get(this.serverTransports.size() - 1));
        return serverTransport;
    }

    /**
     * Defaults are the server name Unnamed and at most 20 threads, unless the channel count needs
     * more.
     */
    public static class ServerArgs extends TServer.AbstractServerArgs<ServerArgs> {
        public String name = "Unnamed";
        public int maxThreads = 20;
        public List<Callback> services;

        public ServerArgs(List<Callback> services) {
            // The base class gets no processor; each handler supplies its own for each connection.
            super(null);
            this.services = services;
        }
    }

    /**
     * Raised when direct-connection info can't be built; the accept loop answers such a connection
     * with response code 507.
     */
    public static class ServerException extends Exception {
        public ServerException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * plainHolder holds the plain transport and authHolder the authenticated one.
     */
    public static class TransportPair {
        public WhisperPlayServer.ServerTransportHolder plainHolder;
        public WhisperPlayServer.ServerTransportHolder authHolder;

        public TransportPair() {
        }
    }

    /**
     * Both arguments must be non-null; only the transport is kept.
     */
    public static class ServerTransportHolder {
        public final TServerTransport transport;

        public ServerTransportHolder(TServerTransport transport, ServerTransportThread listener) {
            if (transport == null || listener == null) {
                throw new IllegalArgumentException("Params cannot be null");
            }

            this.transport = transport;
        }
    }

    public static class ConnectionInfo {
        public String uuid;
        public String serviceId;
        public String connectionId;
        public String channel;

        public ConnectionInfo(String uuid, String serviceId, String connectionId, String channel) {
            this.uuid = uuid;
            this.serviceId = serviceId;
            this.connectionId = connectionId;
            this.channel = channel;
        }

        /**
         * Null-safe equality: two nulls match, one null doesn't, and otherwise equals decides.
         */
        public static boolean objectsEqual(Object a, Object b) {
            if (a == b) {
                return true;
            } else {
                return a != null && b != null ? a.equals(b) : false;
            }
        }

        /**
         * All four fields must match. unregisterConnection relies on this to remove the entry that
         * was added for the same connection.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof WhisperPlayServer.ConnectionInfo)) {
                return false;
            } else {
                WhisperPlayServer.ConnectionInfo wliOther = (WhisperPlayServer.ConnectionInfo)obj;
                return objectsEqual(this.uuid, wliOther.uuid) && objectsEqual(this.serviceId, wliOther.serviceId) && objectsEqual(this.connectionId, wliOther.connectionId) && objectsEqual(this.channel, wliOther.channel);
            }
        }

        @Override
        public String toString() {
            return String.format("ConnectionInfo: | UUID: %s | Service Id: %s | Connection Id: %s | Channel %s |", this.uuid, this.serviceId, this.connectionId, this.channel);
        }
    }

    /**
     * Listener task for one service on one channel. It accepts clients, enforces the
     * one-per-device policy and starts a ConnectionWorker for each client. Interrupting it closes
     * transports instead of using thread interruption.
     */
    public class ServerTransportThread extends ThreadPool.Task {
        public TServerTransport serverTransport;
        public final String serviceId;
        public final String channel;
        /**
         * Guards the shutdown handshake for serverTransport: doRun sets it to null and notifies
         * under this lock, and interrupt waits on it.
         */
        public final Object acceptLock = new Object();
        /**
         * Maps a device uuid to that device's current worker. It is non-null only while the policy
         * is on, and is read and written under connectionsLock.
         */
        public Map<String, ServerTransportThread.ConnectionWorker> connectionsByDevice = null;
        public final Object connectionsLock = new Object();
        /**
         * Copy-on-write, so interrupt can walk the list while workers add and remove themselves.
         */
        public List<ServerTransportThread.ConnectionWorker> connections = new CopyOnWriteArrayList();
        /**
         * Workers notify on this lock when they end, which wakes submitWithRetry.
         */
        public final Object waitLock = new Object();
        /**
         * Workers whose device uuid equals this id are exempt from the policy.
         */
        public final String instanceId = TransportUtils.generateInstanceId();
        /**
         * Mirrors whether enabledServiceIds contains serviceId; updateOnePerDevicePolicy keeps it
         * in step.
         */
        public boolean onePerDevice = false;

        public ServerTransportThread(TServerTransport serverTransport, String serviceId, String channel) {
            super("svr_" + serviceId + "_" + channel, null);
            this.serverTransport = serverTransport;
            this.serviceId = serviceId;
            this.channel = channel;
        }

        /**
         * Drops the device's map entry only if the entry still points at this worker. When a newer
         * connection has already replaced it, the older worker's exit leaves the newer entry in
         * place.
         */
        public static void removeConnection(ServerTransportThread mServerTransportThread, ServerTransportThread.ConnectionWorker connectionWorker) {
            WhisperLinkTransport whisperLinkTransport = mServerTransportThread.deviceTransportOf(connectionWorker);
            if (whisperLinkTransport != null) {
                synchronized(mServerTransportThread.connectionsLock) {
                    Map<String, ServerTransportThread.ConnectionWorker> connectionsByDevice = mServerTransportThread.connectionsByDevice;
                    if (connectionsByDevice != null && connectionWorker == connectionsByDevice.get(whisperLinkTransport.localDevice.uuid)) {
                        mServerTransportThread.connectionsByDevice.remove(whisperLinkTransport.localDevice.uuid);
                    }
                }

            }
        }

        /**
         * Order of steps: sync the policy, start listening, then accept until stopped. A listen
         * failure ends the task at once, skipping both the loop and the cleanup below.
         */
        @Override
        public void doRun() {
            Log2.info("WPServer", Strings.builderOf("Running transport listener for: ").append(this.serviceId).toString(), null);
            this.updateOnePerDevicePolicy();

            try {
                this.serverTransport.listen();
            } catch (TTransportException e) {
                Log2.error("WPServer", "Error occurred during listening.", e);
                Log2.info("WPServer", "Exiting transport listener: " + this.serviceId, null);
                return;
            }

            try {
                if (WhisperPlayServer.this.eventHandler_ != null) {
                    WhisperPlayServer.this.eventHandler_.preServe();
                }

                // Counts failed accepts over the listener's whole life. The count is not reset
                // after a success, and the eleventh failure stops the listener.
                int failures = 0;

                while(!WhisperPlayServer.this.stopped) {
                    TTransport inputTransport = null;
                    ServerTransportThread.ConnectionWorker w = null;

                    try {
                        inputTransport = this.serverTransport.accept();
                        // The processor is looked up on every accept, so each connection uses the
                        // handler's current processor.
                        TProcessor processor = WhisperPlayServer.this.getServiceById(this.serviceId).getProcessor();
                        // Headers for direct connections are set before the worker starts, because
                        // the worker writes the headers first.
                        WhisperPlayServer.attachConnectionInfo(WhisperPlayServer.this, inputTransport, this.serviceId);
                        if (inputTransport != null && processor != null) {
                            w = new ServerTransportThread.ConnectionWorker(this.serviceId, inputTransport, processor);
                            // Listed before it runs, so a worker that finishes at once still
                            // removes itself.
                            this.connections.add(w);
                            // A connection that displaced an older one from the same device goes
                            // through submitWithRetry. The pool may still be full until the
                            // interrupted worker exits. Any other connection is submitted once.
                            // The last rejection lands in the handler below.
                            if (this.enforceOnePerDevice(w)) {
                                this.submitWithRetry(w);
                            } else {
                                WhisperPlayServer.this.threadPool.execute(w);
                            }
                        }
                    } catch (RejectedExecutionException e) {
                        // The pool is still full, even after any retries. The worker is removed
                        // from the list and the device map, the client gets response code 503 and
                        // is closed, and the listener keeps accepting.
                        this.connections.remove(w);
                        ServerTransportThread.removeConnection(this, w);
                        Log2.error("WPServer", "Failed to execute connection, too many connections active. sid=" + this.serviceId + " Error Message :" + e.getMessage(), null);
                        if (inputTransport instanceof WhisperLinkTransport) {
                            ((WhisperLinkTransport)inputTransport).responseCode = 503;
                        }
                        WhisperPlayServer.this.dumpConnectionInfos("doRun(): RejectedExecutionException");
                        if (inputTransport != null) {
                            inputTransport.close();
                        }
                    } catch (Exception e) {
                        // Other failures set response code 507 for a ServerException and 500
                        // otherwise. Failures after stop are not counted.
                        if (inputTransport instanceof WhisperLinkTransport) {
                            WhisperLinkTransport wlt = (WhisperLinkTransport)inputTransport;
                            if (e instanceof WhisperPlayServer.ServerException) {
                                wlt.responseCode = 507;
                            } else {
                                wlt.responseCode = 500;
                            }
                        }

                        if (!WhisperPlayServer.this.stopped) {
                            ++failures;
                            Log2.warn("WPServer", "Transport error occurred during acceptance of message. #Failure :" + failures, e);
                        }

                        if (failures > 10) {
                            Log2.warn("WPServer", "Failure :" + failures + " exceeded max retries at :10. Stopping server.", null);
                            if (inputTransport != null) {
                                inputTransport.close();
                            }
                            break;
                        }

                        if (inputTransport != null) {
                            inputTransport.close();
                        }
                    }
                }
            } finally {
                // Closing the transport and setting it to null under acceptLock, then notifying,
                // releases an interrupt() that is waiting for this listener to exit.
                this.serverTransport.close();
                synchronized(this.acceptLock) {
                    this.serverTransport = null;
                    this.acceptLock.notifyAll();
                }
            }

            Log2.info("WPServer", Strings.builderOf("Exiting transport listener: ").append(this.serviceId).toString(), null);
            WhisperPlayServer server = WhisperPlayServer.this;
            synchronized(server) {
                Log2.info("WPServer", "ServerTransport Exited :" + this.serviceId + ". Server stopped? :" + server.stopped + ". Restart On Exit? :" + server.shouldRestartOnExit(), null);
                // A restart builds a fresh listener on the same channel for every handler whose
                // description sid equals this service id, and submits it. It is skipped once the
                // server is stopped or while serverTransports is null.
                if (!server.stopped && server.shouldRestartOnExit() && server.serverTransports != null) {
                    server.serverTransports.remove(this);
                    Iterator<Callback> serviceItr = server.services.iterator();

                    while(serviceItr.hasNext()) {
                        Callback callback = serviceItr.next();
                        Description description = callback.getDescription();
                        if (description != null && !StringUtils.isBlank(description.sid) && description.sid.equals(this.serviceId)) {
                            ServerTransportThread serverTransport = server.createServerTransport(callback, this.channel, description);
                            server.serverTransports.add(serverTransport);
                            Log2.info("WPServer", "Attempting a restart of the service since restartOnFailure is set :" + this.serviceId, null);
                            server.threadPool.execute(serverTransport);
                        }
                    }
                }

            }
        }

        /**
         * Interrupts the server transport and waits up to 6666 ms for doRun to signal its exit,
         * then closes every active worker's transport. Waiting releases acceptLock, which lets
         * doRun's finally block take it.
         */
        @Override
        public void interrupt() {
            synchronized(this.acceptLock) {
                if (this.serverTransport != null) {
                    this.serverTransport.interrupt();

                    try {
                        this.acceptLock.wait(6666L);
                    } catch (InterruptedException e) {
                        Log2.error("WPServer", "Exception when waiting for server transport to interrupt", e);
                    }
                }

                Iterator<ServerTransportThread.ConnectionWorker> workerItr = this.connections.iterator();

                while(workerItr.hasNext()) {
                    ServerTransportThread.ConnectionWorker w = workerItr.next();
                    Log2.info("WPServer", w + " is interrupted", null);
                    w.interrupt();
                }

            }
        }

        /**
         * Returns true when the new worker displaced an older one from the same device; the older
         * worker is interrupted by closing its transport. Returns false when the policy is off,
         * the transport isn't a WhisperLinkTransport, the device is exempt, or no earlier
         * connection exists.
         */
        public final boolean enforceOnePerDevice(ServerTransportThread.ConnectionWorker w) {
            WhisperLinkTransport w_trans = this.deviceTransportOf(w);
            if (w_trans != null) {
                ServerTransportThread.ConnectionWorker w_old = null;
                synchronized(this.connectionsLock) {
                    if (this.connectionsByDevice != null) {
                        w_old = this.connectionsByDevice.put(w_trans.localDevice.uuid, w);
                    }
                }

                if (w_old != null) {
                    WhisperLinkTransport wla_old_trans = (WhisperLinkTransport)w_old.transport;
                    Log2.recordMetric(null, Strings.builderOf("ONE_PER_REMOTE_DEVICE_").append(this.serviceId).toString(), Log2.LogMetrics.MetricType.COUNTER, 1.0D);
                    Log2.info("WPServer", String.format("CONNECTION_POLICY_ONE_PER_REMOTE_DEVICE Interrupting client: UUID: %s Service Id: %s, Connection Id: %s Channel: %s ", wla_old_trans.localDevice.uuid, this.serviceId, wla_old_trans.connectionId, wla_old_trans.channelName), null);

                    w_old.interrupt();
                    return true;
                }
            }

            return false;
        }

        // Retries up to 5 times, waiting for a running connection to finish between attempts
        public final void submitWithRetry(ServerTransportThread.ConnectionWorker w) {
            int attempts = 0;
            while (attempts < 5) {
                try {
                    WhisperPlayServer.this.threadPool.execute(w);
                } catch (RejectedExecutionException e) {
                    // The wait ends either when a worker finishes (notify in
                    // ConnectionWorker.doRun) or after 500 ms. Five rejections add up to about 2.5
                    // s of waiting before the last rejection is passed on. An interrupt during the
                    // wait still counts as an attempt.
                    synchronized(this.waitLock) {
                        try {
                            this.waitLock.wait(500L);
                        } catch (InterruptedException ignored) {
                        }
                        if (++attempts == 5) {
                            throw e;
                        }
                        continue;
                    }
                }
                // Reached only after a successful execute.
                break;
            }
        }

        /**
         * Returns the client transport that the policy is keyed by. Returns null when the policy
         * is off, the transport is of another type, or its device uuid equals instanceId.
         */
        public final WhisperLinkTransport deviceTransportOf(ServerTransportThread.ConnectionWorker w) {
            WhisperLinkTransport wla_trans = null;
            if (this.onePerDevice && w.transport instanceof WhisperLinkTransport) {
                WhisperLinkTransport wla_trans1 = (WhisperLinkTransport)w.transport;
                if (!this.instanceId.equals(wla_trans1.localDevice.uuid)) {
                    wla_trans = wla_trans1;
                }
            }

            return wla_trans;
        }

        /**
         * Turning the policy on starts with an empty map, so connections that already exist are
         * not tracked. Turning it off drops the map along with every entry.
         */
        public void updateOnePerDevicePolicy() {
            boolean contains = WhisperPlayServer.this.enabledServiceIds.contains(this.serviceId);
            if (contains != this.onePerDevice) {
                Log2.debug("WPServer", "STR.setConnectionPolicyOnePerRemoteDevice() enabled=" + contains + " service Id: " + this.serviceId, null);
                this.onePerDevice = contains;
                synchronized(this.connectionsLock) {
                    if (contains) {
                        this.connectionsByDevice = new HashMap<>();
                    } else {
                        this.connectionsByDevice = null;
                    }
                }
            }
        }

        /**
         * Runs one client connection on a pool thread; interrupting it closes its transport.
         */
        public class ConnectionWorker extends ThreadPool.Task {
            public final TTransport transport;
            public final TProcessor processor;
            /**
             * Keeps interrupt from closing the transport while the response headers are being
             * written.
             */
            public final Object lock = new Object();

            public ConnectionWorker(String serviceId, TTransport transport, TProcessor processor) {
                super(serviceId, null);
                this.transport = transport;
                this.processor = processor;
            }

            /**
             * Builds the log line for the connection's start or end; transports other than
             * WhisperLinkTransport give only the bare prefix.
             */
            public final String describe(boolean starting) {
                if (this.transport instanceof WhisperLinkTransport) {
                    WhisperLinkTransport wla_trans = (WhisperLinkTransport)this.transport;
                    return String.format("WorkerProcess: %s UUID: %s Service Id: %s, Connection Id: %s Channel: %s ", starting ? "Starting" : "Closing", wla_trans.localDevice.uuid, wla_trans.service.sid, wla_trans.connectionId, wla_trans.channelName);
                } else {
                    return "WorkerProcess:";
                }
            }

            /**
             * Removes the ConnectionInfo that matches this connection's four fields, then logs the
             * remaining count.
             */
            public final void unregisterConnection() {
                if (this.transport instanceof WhisperLinkTransport) {
                    WhisperLinkTransport wla_trans = (WhisperLinkTransport)this.transport;
                    WhisperPlayServer.this.connectionInfos.remove(new WhisperPlayServer.ConnectionInfo(wla_trans.localDevice.uuid, wla_trans.service.sid, wla_trans.connectionId, wla_trans.channelName));
                    Log2.info("WPServer", this.describe(false) + " count=" + WhisperPlayServer.this.connectionInfos.size(), null);
                }
            }

            @Override
            public void doRun() {
                // Records the connection for dumpConnectionInfos before anything else.
                if (this.transport instanceof WhisperLinkTransport) {
                    WhisperLinkTransport wla_trans = (WhisperLinkTransport)this.transport;
                    WhisperPlayServer.this.connectionInfos.add(new WhisperPlayServer.ConnectionInfo(wla_trans.localDevice.uuid, wla_trans.service.sid, wla_trans.connectionId, wla_trans.channelName));
                    Log2.info("WPServer", this.describe(true) + " count=" + WhisperPlayServer.this.connectionInfos.size(), null);
                }

                synchronized(this.lock) {
                    if (this.transport instanceof WhisperLinkTransport) {
                        try {
                            // Headers, including any direct-connection info, are written only
                            // while the transport is still open.
                            if (this.transport.isOpen()) {
                                ((WhisperLinkTransport)this.transport).writeResponseHeaders();
                            }
                        } catch (TTransportException e) {
                            Log2.error("WPServer", "Fail to flush the headers back", e);
                        }
                    }
                }

                // Publishes the transport for this thread before processing starts. The finally
                // block removes both entries, since pool threads are reused.
                WhisperPlayServer.currentTransport.set(this.transport);
                WhisperPlayServer.transportsByThread.put(Thread.currentThread(), this.transport);
                TTransport inputTransport = null;
                TTransport outputTransport = null;
                TProtocol inputProtocol = null;
                TProtocol outputProtocol = null;
                ServerContext connectionContext = null;
                TServerEventHandler eventHandler = null;

                try {
                    inputTransport = WhisperPlayServer.this.inputTransportFactory_.getTransport(this.transport);
                    outputTransport = WhisperPlayServer.this.outputTransportFactory_.getTransport(this.transport);
                    inputProtocol = WhisperPlayServer.this.inputProtocolFactory_.getProtocol(inputTransport);
                    outputProtocol = WhisperPlayServer.this.outputProtocolFactory_.getProtocol(outputTransport);
                    // A WhisperLinkTransport supplies its own protocol, used for both reading and
                    // writing. Other transports use the factory-built input protocol for both.
                    TProtocol serviceProtocol = this.transport instanceof WhisperLinkTransport ? ((WhisperLinkTransport)this.transport).getProtocol() : inputProtocol;
                    eventHandler = WhisperPlayServer.this.getEventHandler();
                    if (eventHandler != null) {
                        connectionContext = eventHandler.createContext(inputProtocol, outputProtocol);
                    }

                    // Handles one message per pass until the server stops or the processor returns
                    // false. The event handler's processContext runs before each message.
                    do {
                        if (eventHandler != null) {
                            eventHandler.processContext(connectionContext, inputTransport, outputTransport);
                        }
                    } while(!WhisperPlayServer.this.stopped && this.processor.process(serviceProtocol, serviceProtocol));
                } catch (TTransportException e) {
                    // Transport errors of types 4 and 5 end the connection without a warning;
                    // other types are logged.
                    if (e.getType() != 5 && e.getType() != 4) {
                        Log2.warn("WPServer", "Client " + this.transport + " has died, closing silently.", e);
                    }
                } catch (TException e) {
                    Log2.error("WPServer", "Thrift error occurred during processing of message.", e);
                } catch (Exception e) {
                    Log2.error("WPServer", "Error occurred during processing of message.", e);
                } finally {
                    // Cleanup runs on every exit path: remove the device mapping, remove the
                    // worker from the list, and drop its ConnectionInfo and the thread's
                    // transport. Then delete the context and close the transports, closing the
                    // output transport only if it differs from the input one.
                    ServerTransportThread.removeConnection(ServerTransportThread.this, this);
                    ServerTransportThread.this.connections.remove(this);
                    this.unregisterConnection();
                    WhisperPlayServer.transportsByThread.remove(Thread.currentThread());
                    WhisperPlayServer.currentTransport.remove();
                    if (eventHandler != null) {
                        eventHandler.deleteContext(connectionContext, inputProtocol, outputProtocol);
                    }

                    if (inputTransport != null) {
                        inputTransport.close();
                    }

                    if (outputTransport != inputTransport && outputTransport != null) {
                        outputTransport.close();
                    }
                }

                // Wakes a listener that may be waiting in submitWithRetry for a free thread.
                if (ServerTransportThread.this.onePerDevice) {
                    synchronized(ServerTransportThread.this.waitLock) {
                        ServerTransportThread.this.waitLock.notifyAll();
                    }
                }

            }

            /**
             * Closing the transport makes the processing loop fail and exit; a failure to close is
             * only logged.
             */
            @Override
            public void interrupt() {
                synchronized(this.lock) {
                    try {
                        this.transport.close();
                    } catch (Exception e) {
                        Log2.warn("WPServer", "Failed to interrupt connection.", e);
                    }

                }
            }
        }
    }
}
