/*
 * Accepts client connections on one channel and routes each to a local service by sid. A blocking
 * loop hands each accepted transport to a ConnectionHandler run through TaskRunner. The handler
 * checks access rules against the registrar, then gets a callback transport or launches the
 * service and waits for it to register. It then copies the client's header fields onto the service
 * transport and submits TransportBridge tasks to the router's executor, which copy bytes in each
 * direction. stop sets the shared stopped flag and interrupts the server transport; serve checks
 * that flag before listening, on each pass and after each accept. Failures set responseCode on the
 * client WhisperLinkTransport before it is closed.
 */
package router;

import com.amazon.whisperlink.exception.WPTException;

import app.common.text.StringUtils;
import discovery.rpc.AccessLevel;
import discovery.rpc.Description;
import discovery.rpc.DescriptionFilter;
import discovery.rpc.Device;
import discovery.rpc.EncryptionType;
import discovery.rpc.ServiceFlags;
import core.ServiceManager;
import app.cache.transport.AuthTokenManager;
import app.cache.transport.AuthenticatedTransport;
import app.cache.transport.WhisperLinkTransport;
import app.connection.Log2;
import app.connection.Log2.LogMetrics.MetricsSession;
import app.connection.TaskRunner;
import app.connection.ThreadPool;
import app.connection.TransportUtils;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Accepts connections, hands each one to a ConnectionHandler on TaskRunner, and routes it by
 * sid to a local service through two byte bridges.
 */
public class ThreadPoolServiceRouter {

	/**
	 * The constructor overwrites this with a prefix that includes the upper-cased channel. Every
	 * log call in this class and its handlers uses that prefix.
	 */
	public String logTag = "TThreadPoolServiceRouter";

    /**
     * Replaceable through setServerTransport only while it is null or the router is stopped.
     */
    public TServerTransport serverTransport;
    public final RegistrarService registry;
    /**
     * Runs the TransportBridge tasks that bridgeConnection submits. Connection handlers themselves
     * run through TaskRunner, not here.
     */
    public ThreadPool executor;
    public final String channel;
    public final boolean secure;

    /**
     * Static, so one value bounds the launch wait for every router. launchService reads it once
     * per call, so a change affects only later launches.
     */
    public static long startTimeoutMillis = TimeUnit.SECONDS.toMillis(30);

    /**
     * Set only by stop, through compareAndSet, and nothing in this class clears it. Once set,
     * serve refuses to start and setServerTransport accepts a new transport.
     */
    public final AtomicBoolean stopped = new AtomicBoolean();

    public ThreadPoolServiceRouter(TServerTransport serverTransport, RegistrarService registry, boolean isSecure, ThreadPool executor, String channel) {
        // For example, channel "inet" gives "TThreadPoolServiceRouter: INET: ", and a null channel
        // gives "TThreadPoolServiceRouter: null: ".
        this.logTag = String.format("%s: %s: ", this.logTag, channel == null ? "null" : channel.toUpperCase());
        this.secure = isSecure;
        this.executor = executor;
        this.registry = registry;
        this.serverTransport = serverTransport;
        // The channel this router is listening to.
        this.channel = channel;
    }

    /**
     * Blocks the calling thread until stop is seen or the server transport fails with the type
     * handled below. Each accepted connection is handed off, so one slow service setup does not
     * hold up the loop.
     */
    public void serve() throws TTransportException {
        // Check if stop was called prematurely.
        if (this.stopped.get() || serverTransport == null) {
            // The transport is interrupted even when serve refuses to run, so nothing stays
            // blocked on it. IllegalStateException is unchecked and needs no throws clause.
            stopServerSocket();
            throw new IllegalStateException("Fail to serve the thread pool, stopped=" + this.stopped.get()
                    + ", serverTransport=" + serverTransport);
        }
        try {
            Log2.debug(logTag, "Starting to listen on :" + channel + ": isSecure :" + secure, null);
            serverTransport.listen();
        } catch (TTransportException e) {
            // A listen failure interrupts the transport first, then surfaces wrapped as a new
            // TTransportException.
            stopServerSocket();
            throw new TTransportException("Error occurred during listening", e);
        }

        // This session is shared with every ConnectionHandler started by this loop. Each handler
        // records it when it finishes, and the finally block below records it when serve exits.
        MetricsSession metrics = Log2.newMetricsSession();
        try {
            // main loop: failed accepts are logged and skipped, except for a
            // server socket failure
            while (!stopped.get()) {
                // Declared outside the try so the rejection branch can remove the timer started
                // under this same name.
                String metricName = null;
                TTransport client = null;
                try {
                    // This blocks. stop unblocks it by interrupting the server transport.
                    client = serverTransport.accept();
                    Log2.debug(logTag, "Accepted connection on :" + channel + ": isSecure :" + secure + ": client :" + client, null);
                } catch (WPTException e) {
                    // For example, a type of 699 on channel "inet" counts under
                    // "ROUTER_WPTE_ERROR_CODE_699_inet". Both branches below skip to the next
                    // accept and differ only in log level.
                    Log2.recordMetric(metrics, String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", e.getType(), channel),
                        Log2.LogMetrics.MetricType.COUNTER, 1);
                    Log2.debug(logTag, "Incoming connection exception. Code: " + e.getType() + " in " + channel + ": is secure? " + secure, null);
                    // this is where connections are closed from client side - no need to log an exceptional case.
                    if (e.getType() == 699) {
                        Log2.info(logTag, "Remote side closed prematurely. Ignoring exception.", null);
                        continue;
                    }
                    Log2.warn(logTag, "Incoming connection failed: ", e);
                    continue;
                } catch (TTransportException e) {
                    // Counted the same way as the WPTException case, under a
                    // "ROUTER_TTE_ERROR_CODE_" name.
                    Log2.recordMetric(metrics, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", e.getType(), channel),
                        Log2.LogMetrics.MetricType.COUNTER, 1);
                    Log2.debug(logTag, "Incoming connection failed during accept :" + e.getType(), e);
                    // Check for a ServerSocket exception.
                    if (e.getType() == 6) {
                        Log2.debug(logTag, "Server Socket exception. Exiting accept()", null);
                        // Rethrowing leaves the loop. The outer catch logs and rethrows it, and
                        // the finally block still records metrics.
                        throw e;
                    }
                    continue;
                }

                // Accept is successful connection accepted, check if stop was
                // called. If yes, close client.
                if (stopped.get()) {
                    if (client != null && client.isOpen()) {
                        client.close();
                    }
                    // Break from outer while loop
                    break;
                }

                try {
                    // ConnectionHandler.run builds the same name from the same transport and
                    // prefix. That lets it stop this timer once bridging succeeds, or remove it on
                    // failure.
                    metricName = buildMetricName(client, "SERVER_CONNECTION_SETUP_TIME_");
                    Log2.recordMetric(metrics, metricName, Log2.LogMetrics.MetricType.START_TIMER, 0);
                    Log2.recordMetric(metrics, buildMetricName(client, "ROUTER_ACCEPT_"), Log2.LogMetrics.MetricType.COUNTER, 1);
                    ConnectionHandler handler = new ConnectionHandler(client);
                    handler.metrics = metrics;
                    // Handlers run on their own threads (TaskRunner), while the byte bridges run
                    // on this router's executor.
                    TaskRunner.runNamed(this.logTag + describeConnectionId(client), handler);
                } catch (RejectedExecutionException e) {
                    // A rejected handler never runs, so the timer it would have stopped is removed
                    // here and the session recorded.
                    Log2.recordMetric(metrics, metricName, Log2.LogMetrics.MetricType.REMOVE_TIMER, 0);
                    Log2.recordMetric(metrics, null, Log2.LogMetrics.MetricType.RECORD, 0);
                    Log2.error(logTag, "Execution Rejected, this should not be possible if shutdowns are called correctly", e);
                    // rejected execution: response code 504
                    if (client instanceof WhisperLinkTransport) {
                        ((WhisperLinkTransport)client).responseCode = 504;
                    }
                    if (client != null && client.isOpen()) {
                        client.close();
                    }
                }
            }
        } catch (Exception e) {
            Log2.warn(logTag, "Exception while Serving...", e);
            throw e;
        } finally {
            // Kept in its own try so a metrics failure cannot replace an exception already leaving
            // serve.
            try {
                Log2.recordMetric(metrics, null, Log2.LogMetrics.MetricType.RECORD, 0);
            } catch (Exception e) {
                Log2.error(logTag, "Metrics bug", e);
            }
        }
    }

    /**
     * Allowed only when no transport is set or the router has been stopped.
     */
    public void setServerTransport(TServerTransport serverTransport) {
        // Throw an exception if some one tries to reset serverTransport on a
        // running instance.
        if (this.serverTransport != null && !this.stopped.get()) {
            throw new IllegalStateException("Cannot reset an active server transport for channel :" + channel
                    + ". is secure? :" + secure);
        }
        this.serverTransport = serverTransport;
    }

    /**
     * compareAndSet makes repeat calls harmless: only the first call interrupts the server
     * transport, and later ones just log.
     */
    public void stop() {
        if (stopped.compareAndSet(false, true)) {
            Log2.info(logTag, "stop(), secure=" + secure, null);
            stopServerSocket();
        } else {
            Log2.info(logTag, "stop(), server socket already closed, secure=" + secure, null);
        }
    }

    public final void stopServerSocket() {
        if (serverTransport != null) {
            Log2.info(logTag, "Server socket stopping :" + channel + ": is secure? :" + secure, null);
            // Interrupting unblocks the accept in serve, which then sees stopped and exits.
            serverTransport.interrupt();
        } else {
            Log2.info(logTag, "Server socket null when stopping :" + channel + ": is secure? :" + secure, null);
        }
    }

    /**
     * Runs one connection's setup on its own thread. It uses the router's registry, executor,
     * secure flag and log prefix. It exits after submitting the bridges, or after closing the
     * transports on failure.
     */
    public class ConnectionHandler implements Runnable {

        public final TTransport transport;

        /**
         * Set by serve after construction and before the handler is started.
         */
        public MetricsSession metrics = null;

        public ConnectionHandler(TTransport transport) {
            this.transport = transport;
        }

        @Override
        public void run() {
            // Matches the timer name serve started for this transport, so the timer can be stopped
            // or removed here.
            String setupTimerName = buildMetricName(this.transport, "SERVER_CONNECTION_SETUP_TIME_");
            try {
                WhisperLinkTransport client;
                TTransport service = null;
                TTransport associatedService = null;
                try {
                    // A transport of another type is rejected before any response code can be set.
                    // The outer catch then closes it.
                    if (!(this.transport instanceof WhisperLinkTransport)) {
                        throw new TTransportException("Wrong TTransport returned from server.  Does not implement TWhisperLinkTransport.");
                    }

                    client = (WhisperLinkTransport) this.transport;
                    // The service-found callback fires before any access check, so it runs even
                    // for connections refused below.
                    registry.invokeServiceFoundCallback(client.assembleDevice(), client.serviceHash);
                    String sid = client.service.sid;
                    Log2.debug(logTag, String.format("Forwarding connection to Service: %s from Device: %s Connection Id: %s Channel: %s", sid,
                            client.localDevice.uuid, client.connectionId, client.channelName), null);

                    // A failed check has already set client.responseCode and throws. The outer
                    // catch closes the connection.
                    Description desc = validateServiceAccess(sid, client);

                    boolean foundService = false;
                    boolean callbackFound = false;

                    /*
       A service that is registered may not actually be running, so finding / launching / connecting
       to the service is tried at most twice. Callback services are not retried.
                     */
                    for (int attempts = 2; attempts > 0 && !foundService && !callbackFound; attempts--) {
                        try {
                            int serviceFlags = desc.flags;
                            boolean isCallbackConnection = TransportUtils.isCallback(desc);

                            if (isCallbackConnection) {
                                service = getCallbackTransport(client, sid, serviceFlags);
                                callbackFound = true;
                            } else {
                                service = launchService(client, sid, serviceFlags);
                                // An associated service transport is created only when the client
                                // brought an associated transport of its own.
                                boolean hasAssociatedService = client.associatedTransport != null;
                                if (hasAssociatedService) {
                                    associatedService = registry.createTransport(sid);
                                }
                            }

                            try {
                                bridgeConnection(client, service, associatedService);
                                // Response headers are written only after bridgeConnection
                                // returns. That way any app-conn-info header it added to
                                // client.responseHeaders is included.
                                client.writeResponseHeaders();
                                Log2.recordMetric(metrics, setupTimerName, Log2.LogMetrics.MetricType.STOP_TIMER, 0);
                                foundService = true;
                            } catch (WPTException e) {
                                Log2.recordMetric(metrics, String.format("%s%s_%s", "ROUTER_WPTE_ERROR_CODE_", e.getType(), channel),
                                    Log2.LogMetrics.MetricType.COUNTER, 1);
                                Log2.recordMetric(metrics, setupTimerName, Log2.LogMetrics.MetricType.REMOVE_TIMER, 0);
                                // rethrow exception to report back error
                                if (e.getType() != 1002) {
                                    client.responseCode = 500;
                                } else {
                                    client.responseCode = 503;
                                }
                                throw e;
                            } catch (TTransportException e) {
                                Log2.recordMetric(metrics, setupTimerName, Log2.LogMetrics.MetricType.REMOVE_TIMER, 0);
                                // Only NOT_OPEN is taken to mean the service is not running. It
                                // clears the registration and lets the loop retry; any other type
                                // sets 500 and aborts.
                                if (e.getType() != TTransportException.NOT_OPEN) {
                                    Log2.recordMetric(metrics, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_", e.getType(), channel),
                                        Log2.LogMetrics.MetricType.COUNTER, 1);
                                    client.responseCode = 500;
                                    throw e;
                                }

                                Log2.debug(logTag, "Unable to connect to service, deregistering: " + desc, null);
                                if (isCallbackConnection) {
                                    Log2.recordMetric(metrics, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_",
                                        "CALLBACK_NOT_PRESENT", channel), Log2.LogMetrics.MetricType.COUNTER, 1);
                                    // A callback entry is removed by sid, while a launched service
                                    // is deregistered through its full description.
                                    registry.removeServiceEntry(desc.sid);
                                } else {
                                    Log2.recordMetric(metrics, String.format("%s%s_%s", "ROUTER_TTE_ERROR_CODE_",
                                        "SERVICE_NOT_PRESENT", channel), Log2.LogMetrics.MetricType.COUNTER, 1);
                                    registry.deregisterService(desc);
                                }
                            }
                        } catch (Exception e) {
                            Log2.debug(logTag, "Connection received but execution failed", e);
                            if (service != null) {
                                service.close();
                            }
                            if (this.transport != null) {
                                this.transport.close();
                            }
                            return;
                        }
                    }
                    // Reached only when every pass ended in NOT_OPEN.
                    if (!foundService) {
                        client.responseCode = 500;
                        throw new TTransportException("Can't connect to the service after retry, sid=" + sid);
                    }
                } catch (Exception e) {
                    Log2.debug(logTag, "Connection received but execution failed", e);
                    if (service != null) {
                        service.close();
                    }
                    if (this.transport != null) {
                        this.transport.close();
                    }
                }
            } finally {
                // Records the session shared with serve, whichever way setup ended.
                Log2.recordMetric(metrics, null, Log2.LogMetrics.MetricType.RECORD, 0);
            }
        }

        /**
         * Validates if the given service can be connected to or not. Throws a
         * TTransportException if service cannot be connected.
         * 
         * @param sid The given service id.
         * @param client The client connecting to the given service.
         * @return The service description associated with given service.
         * @throws TTransportException If the service cannot be connected to.
         */
        public final Description validateServiceAccess(String sid, WhisperLinkTransport client) throws TTransportException {
            // The description is looked up on the local device only. It supplies the flags, access
            // level and security settings checked below.
            Description desc = registry.deviceStore.getService(TransportUtils.getLocalDeviceId(), sid);
            // if the service is not found, the desc will be null,
            // then we need to use a placeholder desc to check the flags.
            if (desc == null) {
                // The placeholder carries only the sid. The checks below then run on its default
                // field values, and if they all pass it is returned to run.
                desc = new Description();
                desc.sid = "SERVICE_UNKNOWN";
            }
            // The first check that fails decides the response code: 505, then 404 for local-only,
            // then 404 for security, then 506.
            String sourceDeviceid = client.localDevice.uuid;
            boolean isSymmetricDiscoveryRequired = StringUtils.hasFlag(desc.flags, ServiceFlags.SYMMETRIC_DISCOVERY);
            Log2.debug(logTag, "Service: " + desc.sid + " requires symmetric discovery=" + isSymmetricDiscoveryRequired, null);
            // Forbid the connections without using symmetric discovery
            if (isSymmetricDiscoveryRequired) {
                if (TransportUtils.findDevice(sourceDeviceid) == null) {
                    // symmetrical discovery failing error code 505
                    client.responseCode = 505;
                    throw new TTransportException("Incoming connection is from unknown device=" + sourceDeviceid);
                }
            }

            if (StringUtils.hasFlag(desc.accessLevel, AccessLevel.LOCAL_ONLY)) {
                // set us to not found
                client.responseCode = 404;
                throw new TTransportException("Local service " + sid + " can't be executed from remote device!");
            }

            // The service's external-encryption flag must equal the router's secure mode. For
            // example, a flagged service on a router built with isSecure=false gives true !=
            // false, so 404. An unflagged service on a secure router is refused the same way.
            if (StringUtils.hasFlag(desc.security, EncryptionType.EXTERNAL_ENCRYPTION) != secure) {
                // set us to not found
                client.responseCode = 404;
                throw new TTransportException("This service requires a secure connection.");
            }
            
            // Only clients with appConnEnabled set are checked against DIRECT_APP_CONNECTION;
            // others pass regardless of that flag.
            if (client.appConnEnabled) {
                if (!StringUtils.hasFlag(desc.flags, ServiceFlags.DIRECT_APP_CONNECTION)) {
                    // Don't allow different app to connect to it
                    client.responseCode = 506;
                    throw new TTransportException("Service does not allow direct application connection");
                }
            }
            
            return desc;
        }

        /**
         * Creates a callback transport to connect to an existing callback service.
         * 
         * @param client The client Transport to bridge to the service.
         * @param sid The name of the callback service.
         * @param serviceFlags The flags the service is marked with.
         * @return The callback transport to the given service.
         * @throws TTransportException If the callback service is down.
         */
        public final TTransport getCallbackTransport(WhisperLinkTransport client, String sid, int serviceFlags) throws TTransportException {
            TTransport callbackService;
            // A null result is how a missing callback shows up here; no launch is tried for
            // callbacks.
            callbackService = registry.createTransport(sid);
            // A missing callback is dropped from serviceEntries and the device store before
            // answering 404.
            if (callbackService == null) {
                registry.serviceEntries.remove(sid);
                registry.deviceStore.removeService(TransportUtils.getLocalDeviceId(), sid);
                // set us to not found
                client.responseCode = 404;
                throw new TTransportException("No running callback found for connection, sid=" + sid);
            }
            return callbackService;
        }

        /**
         * Launches an new service with given service id, if one not already running.
         * 
         * @param client The client Transport to bridge to the service.
         * @param sid The name of the service.
         * @param serviceFlags The flags the service is marked with.
         * @return The service transport to the given service.
         * @throws InterruptedException If interrupted while waiting for the service to launch.
         * @throws TTransportException If the service launch times out or no service is running.
         */
        public final TTransport launchService(WhisperLinkTransport client, String sid, int serviceFlags) throws InterruptedException, TTransportException {
            TTransport service;
            // Captured once so the wait below uses a fixed bound even if the static value changes
            // meanwhile.
            long timeout = startTimeoutMillis;
            ServiceLauncher launcher = registry.serviceLaunchers.get(sid);
            boolean isSystemService = registry.systemServices.containsKey(sid);
            launch: {
                // A launch is attempted only when a launcher exists, the sid is not a system
                // service and isCallbackSid returns false. Every other branch only logs, and
                // createTransport below is still tried.
                if (launcher == null) {
                    if (!isSystemService && !TransportUtils.isCallbackSid(sid)) {
                        Log2.error("RegistrarService", "Expected startAndWait to launch a service, service not found for: " + sid, null);
                    }
                } else if (!isSystemService && !TransportUtils.isCallbackSid(sid)) {
                    // wait(remaining) releases this monitor. A second connection for the same sid
                    // can therefore enter while the first waits; it finds the sid in
                    // startingServices, skips the launch and waits too.
                    synchronized (launcher) {
                        // Checked under the launcher's lock so a service that already registered
                        // is not launched again.
                        if (registry.serviceEntries.containsKey(sid)) {
                            Log2.info("RegistrarService", sid + " is already running. Not starting it again.", null);
                            break launch;
                        }
                        synchronized (registry.startingServices) {
                            // add returns false when another thread already started this sid, so
                            // launch runs at most once per pending start.
                            if (registry.startingServices.add(sid)) {
                                launcher.launch();
                            } else {
                                Log2.info("RegistrarService", sid + " is already being started. Waiting for it to start.", null);
                            }
                        }
                        MetricsSession launchMetrics = Log2.newMetricsSession();
                        try {
                            long lastTime = System.currentTimeMillis();
                            Log2.recordMetric(launchMetrics, "SERVICE_LAUNCH_TIME_" + sid, Log2.LogMetrics.MetricType.START_TIMER, 0);
                            long remaining = timeout;
                            // wait until the service registers as running or the timeout runs out
                            while (remaining > 0 && remaining <= timeout && !registry.serviceEntries.containsKey(sid)) {
                                Log2.info("RegistrarService", "Waiting on service " + sid + " to launch", null);
                                // Each wake-up, early or not, re-checks serviceEntries and only
                                // subtracts the elapsed time from remaining.
                                launcher.wait(remaining);
                                long now = System.currentTimeMillis();
                                long diff = now - lastTime;
                                remaining -= diff;
                                Log2.info("RegistrarService", "diff=" + diff + ", remaining timeout=" + remaining, null);
                                lastTime = now;
                            }
                            if (!registry.serviceEntries.containsKey(sid)) {
                                Log2.recordMetric(launchMetrics, "SERVICE_LAUNCH_TIME_" + sid, Log2.LogMetrics.MetricType.REMOVE_TIMER, 0);
                                Log2.recordMetric(launchMetrics, "SERVICE_LAUNCH_TIMED_OUT_" + sid, Log2.LogMetrics.MetricType.COUNTER, 1);
                                Log2.error("RegistrarService", sid + " timed out trying to launch.", null);
                                throw new TTransportException(sid + " timed out trying to launch.");
                            }
                            Log2.recordMetric(launchMetrics, "SERVICE_LAUNCH_TIME_" + sid, Log2.LogMetrics.MetricType.STOP_TIMER, 0);
                            Log2.info("RegistrarService", sid + " successfully launched, continuing", null);
                        } finally {
                            Log2.recordMetric(launchMetrics, null, Log2.LogMetrics.MetricType.RECORD, 0);
                            synchronized (registry.startingServices) {
                                registry.startingServices.remove(sid);
                            }
                        }
                    }
                    Log2.info("RegistrarService", "Service " + sid + " has launched, continuing to process connection", null);
                } else {
                    Log2.error("RegistrarService", "Bad SID found attempting to start system service: " + sid, null);
                }
            }
            // Tried on every path, including when no launch happened. A service that never
            // registered is answered with 404 here.
            service = registry.createTransport(sid);
            if (service == null) {
                Log2.warn(logTag, "Service is null: " + sid, null);
                // set us to not found
                client.responseCode = 404;
                throw new TTransportException("No running service found for connection, sid=" + sid);
            }
            return service;
        }

        /**
         * Bridges the provided client transport to the given service transport and copies the
         * connection header values.
         * 
         * @param client The client Transport to bridge to the service.
         * @param service The service to bridge to.
         * @param associatedService An associated service transport if one was
         *            requested.
         * @throws TTransportException If the bridging can not be completed.
         */
        public final void bridgeConnection(WhisperLinkTransport client, TTransport service, TTransport associatedService) throws TTransportException {
            // Only a server-side WhisperLinkTransport gets the client's header fields. Any other
            // transport is opened as returned by the registrar.
            if (service instanceof WhisperLinkTransport) {
                WhisperLinkTransport ws = (WhisperLinkTransport) service;
                if (ws.isServerSide) {
                    ws.service.sid = client.service.sid;
                    ws.localDevice.uuid = client.localDevice.uuid;
                    ws.localDevice.name = client.localDevice.name;
                    ws.localDevice.setType(client.localDevice.type);
                    ws.localDevice.setVersion(client.localDevice.version);
                    ws.appId = client.appId;
                    ws.channelName = client.channelName;
                    ws.authResult = client.authResult;
                    ws.protocolName = client.protocolName;
                    ws.protocol = null;
                    ws.connectionId = client.connectionId;
                    ws.connectionVersion = client.connectionVersion;
                    ws.connectionMetadata = client.connectionMetadata;
                    ws.serviceHash = client.serviceHash;
                    ws.accountHint = client.accountHint;
                    ws.deviceType = client.deviceType;
                    ws.localPubKey = client.localPubKey;
                    ws.remotePubKey = client.remotePubKey;
                    // The token copied from the client is kept if present. A new one is made below
                    // only when this is null.
                    ws.authToken = client.authToken;

                    ws.directConnInfo = client.directConnInfo;
                    ws.appConnEnabled = client.appConnEnabled;
                    
                    // Adds an auth token if the wrapped transport supports authentication
                    TTransport wrappedTransport = ws.transport;

                    Log2.debug("TWhisperLinkTransport", "isAuthenticationFeatureTransport - transport:" + wrappedTransport, null);
                    boolean isAuth = false;
                    // Authentication is enabled only when the wrapped transport implements
                    // AuthenticatedTransport and reports it on.
                    if (wrappedTransport instanceof AuthenticatedTransport) {
                        isAuth = ((AuthenticatedTransport) wrappedTransport).isAuthenticationEnabled();
                    }
                    if (isAuth && ws.authToken == null) {
                        try{
                            Description desc;
                            try {
                                String sid = ws.service.sid;
                                Device d = TransportUtils.getLocalDevice(false);
                                DescriptionFilter f = new DescriptionFilter();
                                f.sid = sid;
                                f.device = d;
                                // The description is only used as a gate: without one, no token is
                                // created and the route continues without it.
                                desc = TransportUtils.findDescription(f);
                            }catch (Exception e) {
                                Log2.warn("TWhisperLinkTransport", "quickDescriptionLookup failed.", e);
                                desc = null;
                            }
                            if (desc == null) {
                                Log2.error("TWhisperLinkTransport","Skipping authToken. Failed to create Description during writeConnectionHeaders for service "+ ws.service.sid, null);
                            } else {
                                // AuthTokenManager is optional; when it is not registered,
                                // authToken stays null.
                                if (ServiceManager.getInstance().hasService(AuthTokenManager.class)) {
                                    ws.authToken = ServiceManager.getInstance().getService(AuthTokenManager.class).createAuthToken(ws.service);
                                }
                                Log2.debug("TWhisperLinkTransport","Set up internal route auth token, present=" + (ws.authToken != null), null);
                            }
                        } catch (TTransportException e) {
                            Log2.warn("TWhisperLinkTransport","cannot generate auth token for internal route", e);
                        }
                    }
                } else {
                    Log2.error("TWhisperLinkTransport", "Attempting to change header values incorrectly.", null);
                }
            }

            // Opened after the header fields are set. A NOT_OPEN failure here reaches run, which
            // treats it as the service being absent.
            service.open();
            // Add app-conn-info response headers
            if (service instanceof WhisperLinkTransport) {
                WhisperLinkTransport wt = (WhisperLinkTransport) service;
                if (client.appConnEnabled) {
                    // Copied from the opened service transport into the client's response headers.
                    // run writes those out after this method returns.
                    String value = wt.directConnInfo;
                    if (client.responseHeaders == null) {
                        client.responseHeaders = new HashMap<String, String>(1);    // Assuming it'll be exactly 1
                    }
                    client.responseHeaders.put("x-amzn-app-conn-info", value);
                }
            }
            try {
                // One bridge per direction. Each bridge closes both transports when it ends, so
                // the first to finish also ends the other.
                executor.submit("Ext-Svc:" + client.connectionId, new TransportBridge(client, service, "External->Service Connection Id: "
                        + client.connectionId));
                executor.submit("Svc-Ext:" + client.connectionId, new TransportBridge(service, client, "Service->External Connection Id: "
                        + client.connectionId));
                // Needs both ends. The associated pair is bridged in one direction only, from the
                // client side to the service.
                if (associatedService != null && client.associatedTransport != null) {
                    associatedService.open();
                    executor.submit("Assoc-Svc:" + client.connectionId, new TransportBridge(client.associatedTransport, associatedService,
                            "External(Associated)->Service"));
                }
            } catch (RejectedExecutionException e) {
                Log2.error(logTag, "Transport bridge thread pool full. Connection Id: " + client.connectionId + " Cannot execute connection :" + e.getMessage(),
                        null);
                // Any rejected submit becomes WPTException(1001), which run answers with 500.
                throw new WPTException(1001);
            }
        }
    }

    /**
     * Copies bytes from one transport to another on an executor thread until the input ends or
     * fails. It then closes both transports.
     */
    public static class TransportBridge implements Runnable {
        public final TTransport inTransport;
        public final TTransport outTransport;
        public final String bridgeName;
        public final String metricName;
        public final MetricsSession metrics;

        public TransportBridge(TTransport in, TTransport out, String name) {
            this.inTransport = in;
            this.outTransport = out;
            this.bridgeName = name;
            // Named from the input transport, so the two directions of one connection can get
            // different metric names.
            this.metricName = buildMetricName(inTransport, "SERVER_METHOD_CALL_PROCESSING_TIME_");
            this.metrics = Log2.newMetricsSession();
        }

        @Override
        public void run() {
            Log2.info("TThreadPoolServiceRouter.TransportBridge", "Starting bridge " + bridgeName
                    + ", in=" + inTransport + ", out_=" + outTransport, null);
            // Returns before the try, so with a null end neither transport is closed here.
            if (inTransport == null || outTransport == null) {
                // Nothing to bridge.
                return;
            }
            try {
                byte[] buffer = new byte[4096];
                int n = 0;
                // Reads up to 4096 bytes at a time. A read returning 0 or less ends the loop like
                // end of stream.
                while ((n = inTransport.read(buffer, 0, buffer.length)) > 0) {
                    // The timer covers only the write and flush of each chunk, not the time spent
                    // waiting in read.
                    Log2.recordMetric(this.metrics, this.metricName, Log2.LogMetrics.MetricType.START_TIMER, 0);
                    outTransport.write(buffer, 0, n);
                    outTransport.flush();
                    Log2.recordMetric(this.metrics, this.metricName, Log2.LogMetrics.MetricType.STOP_TIMER, 0);
                }
            } catch (TTransportException e) {
                Log2.recordMetric(this.metrics, metricName, Log2.LogMetrics.MetricType.REMOVE_TIMER, 0);
                // End of file and a closed socket are the normal ways a bridge ends, including
                // when the paired bridge closed these transports. Both are logged at info only.
                if (e.getType() == TTransportException.END_OF_FILE) {
                    Log2.info("TThreadPoolServiceRouter.TransportBridge", bridgeName + " closed connection. EOF Reached. Message : " + e.getMessage(), null);
                    // Do not throw e, exception may be socket close.
                } else if (e.getType() == TTransportException.NOT_OPEN) {
                    Log2.info("TThreadPoolServiceRouter.TransportBridge", bridgeName + " closed connection. Socket Not Open. Message : " + e.getMessage(), null);
                    // Do not throw exception, socket close might have
                    // caused this error.
                } else {
                    Log2.error("TThreadPoolServiceRouter.TransportBridge", "Transport error on " + bridgeName, e);
                }
            } catch (Exception e) {
                Log2.recordMetric(this.metrics, metricName, Log2.LogMetrics.MetricType.REMOVE_TIMER, 0);
                Log2.error("TThreadPoolServiceRouter.TransportBridge", "Error occurred during processing of message in " + bridgeName + " message:" + e.getMessage(), e);
            } finally {
                // Runs on every exit after the null check, so both ends are closed however the
                // copy ended.
                outTransport.close();
                inTransport.close();
                Log2.recordMetric(this.metrics, null, Log2.LogMetrics.MetricType.RECORD, 0);
            }
        }
    }

    /**
     * A null client gives null, which serve passes on as a metric name. A transport that is not a
     * WhisperLinkTransport gives only its class simple name, with no prefix or channel.
     */
    public static String buildMetricName(TTransport client, String prefix) {
        if (client == null) {
            return null;
        } else if (!(client instanceof WhisperLinkTransport)) {
            return client.getClass().getSimpleName();
        }
        WhisperLinkTransport wlc = (WhisperLinkTransport) client;
        String channel = wlc.channelName;
        String sid = wlc.service.sid;
        String altSid = null;

        if (!TransportUtils.isCallbackSid(sid)) {
            // For example, prefix "SERVER_CONNECTION_SETUP_TIME_", sid "svc" and channel "inet"
            // give "SERVER_CONNECTION_SETUP_TIME_svc_inet".
            altSid = sid;
        } else if (StringUtils.isEmpty(sid) || !sid.startsWith("cb_")) {
        // Only the part after the last underscore is kept; "cb_" SIDs get no name.
            int pos = sid.lastIndexOf("_");
            if (pos > 0) {
                altSid = sid.substring(pos + 1);
            }
        }
        // For example, with prefix "ROUTER_ACCEPT_" and channel "inet", the callback sid
        // "wlink_cb_app_svc" gives "ROUTER_ACCEPT_svc_inet"; any other sid is used whole. A
        // callback sid with no underscore past index 0, or starting "cb_", gives
        // "ROUTER_ACCEPT_null_inet".
        return String.format("%s%s_%s", prefix, altSid, channel);
    }

    /**
     * Used to name handler threads. For example, connectionId "42" gives "_ConnId=42", and any
     * other transport type gives "_ConnId=?".
     */
    public static String describeConnectionId(TTransport client) {
        String s = "_ConnId=";
        if (client instanceof WhisperLinkTransport) {
            return s + ((WhisperLinkTransport) client).connectionId;
        }
        return "_ConnId=?";
    }

}
