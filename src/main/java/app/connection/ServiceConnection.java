/*
 * Opens and keeps one Thrift client of type N to a service Description on a Device, choosing a
 * transport channel and recovering from failures. A connect call runs connectWithFailover, which
 * records metrics around connectWithRetries; that loop calls connectOnce, which picks a transport
 * through getTransport, opens it and builds the client with the stored factory.
 * handleConnectionError and handleErrorResponse sort failures into WPTException codes or a
 * RetryableException, and the loop then retries, excludes the failed channel and fails over, or
 * gives up. The client, transport, current channel and protocol name are shared mutable fields,
 * guarded by synchronizing on the instance.
 */
package app.connection;

import com.amazon.whisperlink.exception.RetryableException;
import com.amazon.whisperlink.exception.WPTException;

import app.common.text.StringUtils;
import app.connection.Log2.LogMetrics.MetricType;
import core.ServiceManager;
import discovery.rpc.ConnectionInfo;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.Listener;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.ExplorerServiceClient;
import discovery.rpc.Route;
import app.cache.transport.AuthTokenManager;
import app.cache.transport.BridgeTransport;
import app.cache.transport.CacheTransport;
import app.cache.transport.ChannelFactory;
import app.cache.transport.WhisperLinkBaseTransport;
import app.cache.transport.TransportConfig;
import app.cache.transport.TransportProvider;
import app.cache.transport.WhisperLinkTransport;
import app.util.text.format.TextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class ServiceConnection<N, T extends TServiceClient> {
    /**
     * Substrings searched for in an exception message by handleConnectionError. A match marks the
     * device unreachable, triggers a registrar connectivity check and yields WPTException type 2,
     * which connectWithRetries may answer by failing over.
     */
    public static final String[] RETRYABLE_ERRNO_NAMES = {"ETIMEDOUT", "EHOSTUNREACH", "ECONNREFUSED"};
    /**
     * Builds the client N from a Thrift protocol in connectOnce.
     */
    public TServiceClientFactory<T> _clientFactory;
    /**
     * Cached connected client. connectWithRetries returns it at once when non-null, and close
     * resets it so the next connect builds a fresh one.
     */
    public N _client;
    public Description _description;
    /**
     * Remote target device, or null when the device given was absent or local; the error handling
     * treats null as the local case.
     */
    public Device _device;
    /**
     * Gates all metric recording. The Device constructor and the Description-only constructor set
     * it true; the Listener constructor leaves it false.
     */
    public boolean _logMetric;
    public Log2.LogMetrics.MetricsSession _metrics;
    /**
     * Second client built over the WhisperLinkTransport's associatedTransport when one exists,
     * otherwise null.
     */
    public N _protocolClient;
    /**
     * Protocol name sent on the next connectOnce. handleErrorResponse can replace it after a 501
     * response so that the retry asks for another protocol.
     */
    public String _protocolName;
    /**
     * Local id for local descriptions, else the service id; it is embedded in every metric name.
     */
    public String _serviceName;
    public TTransport _transport;
    /**
     * Channel chosen by the latest getTransport call, possibly null. It is used in metric names,
     * in the failover exclusion set and by the 505 handling.
     */
    public String channel;
    /**
     * Channels to connect on, tried by index (connectWithIndex); null: any.
     */
    public List<String> _channels;

    public interface ClientCallback<N> {
        void onClient(N client) throws TException;

        void onError(int code);
    }

    /**
     * Explicit device, description and channel for one connection. When passed to connectOnce it
     * replaces the values built from this instance's fields, so toChannel and the channel index
     * are then ignored.
     */
    public static final class ConnectionTarget {
        public final Device device;
        public final Description description;
        public final String channel;

        public ConnectionTarget(Device device, Description description, String channel) {
            this.device = device;
            this.description = description;
            this.channel = channel;
        }
    }

    /**
     * Resets the client and transport and stores the inputs. connectedChannels is copied only when
     * non-empty; otherwise _channels keeps its previous value, which is null for a new instance.
     */
    public final void initialize(Device device, Description description, TServiceClientFactory<T> clientFactory, List<String> connectedChannels) {
        this._client = null;
        this._transport = null;
        this._clientFactory = clientFactory;
        // Local devices are stored as null so that later checks treat them like an absent device.
        this._device = (device == null || TransportUtils.isLocalDevice(device)) ? null : device;
        this._description = description;
        if (connectedChannels != null && !connectedChannels.isEmpty()) {
            this._channels = new ArrayList<>(connectedChannels);
        }
        this._serviceName = TransportUtils.isLocalDescription(description) ? ServiceManager.getInstance().getLocalId() : description.sid;
        // Each initialize starts a new metrics session that later metric calls write into.
        this._metrics = Log2.newMetricsSession();
    }

    /**
     * Rejects a null device, description or factory before initializing, then enables metrics.
     */
    public ServiceConnection(Device device, Description description, TServiceClientFactory<T> clientFactory, List<String> connectedChannels) {
        if (device == null) {
            throw new IllegalArgumentException("Input Device is null");
        } else if (description == null) {
            throw new IllegalArgumentException("Input Description is null");
        } else if (clientFactory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        } else {
            initialize(device, description, clientFactory, connectedChannels);
            this._logMetric = true;
        }
    }

    /**
     * Takes the device and description from a discovery Listener. The device may be null, which
     * initialize treats as local, and metrics stay disabled.
     */
    public ServiceConnection(Listener deviceCallback, TServiceClientFactory<T> clientFactory) {
        if (deviceCallback == null) {
            throw new IllegalArgumentException("Input DeviceCallback is null");
        }
        Description description = deviceCallback.description;
        if (description == null) {
            throw new IllegalArgumentException("Input DeviceCallback has null description");
        } else if (clientFactory == null) {
            throw new IllegalArgumentException("Input TServiceClientFactory<T> is null");
        } else {
            initialize(deviceCallback.device, description, clientFactory, null);
        }
    }

    /**
     * Connects to a service without a device, so initialize stores a null device and getTransport
     * resolves the local device.
     */
    public ServiceConnection(Description description, TServiceClientFactory<T> clientFactory) {
        initialize(null, description, clientFactory, null);
        this._logMetric = true;
    }

    /**
     * Closes and drops the transport and client so the next connect starts over;
     * connectWithRetries calls it after every failed attempt.
     */
    public synchronized void close() {
        Log2.debug("Connection", "calling Connection.close for device() " + TransportUtils.describeDevice(this._device), null);
        if (this._transport != null) {
            this._transport.close();
            this._transport = null;
        }
        this._client = null;
    }

    /**
     * Connects using the first entry of _channels, or any channel when _channels is null, with
     * retries enabled.
     */
    public synchronized N connect() throws TException {
        return connectWithFailover(null, true, null, 0, null);
    }

    /**
     * Works like connect but picks the _channels entry at transportIndex. An index at or past the
     * list size leaves the channel unset, so getTransport may pick any connected route.
     */
    public synchronized N connectWithIndex(int transportIndex) throws TException {
        return connectWithFailover(null, true, null, transportIndex, null);
    }

    /**
     * Wraps connectWithRetries with metrics. It records one attempt counter and then either a
     * success counter keyed by the final channel, or on failure one failure counter per excluded
     * transport plus one for the current channel. The finally block flushes the session with a
     * RECORD entry.
     */
    public final N connectWithFailover(String channelName, boolean useRetries, String requestedProtocolName, int channelIndex, ConnectionTarget connectionTarget) throws TException {
        synchronized (this) {
            // Filled by connectWithRetries with the channels abandoned through failover, so the
            // failure branch can count them.
            HashSet<String> excludedTransports = new HashSet<>();
            try {
                if (this._logMetric) {
                    Log2.recordMetric(this._metrics, "CONNECTION_ATTEMPTS_" + this._serviceName, MetricType.COUNTER, 1.0d);
                }
                N connectWithRetries = connectWithRetries(channelName, useRetries, requestedProtocolName, channelIndex, connectionTarget, excludedTransports);
                if (this._logMetric) {
                    Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CONNECTION_SUCCESS_", this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                }
                return connectWithRetries;
            } catch (TException e) {
                if (this._logMetric) {
                    if (!excludedTransports.isEmpty()) {
                        Iterator<String> iterator = excludedTransports.iterator();
                        while (iterator.hasNext()) {
                            Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CONNECTION_FAILURE_", this._serviceName, iterator.next()}), MetricType.COUNTER, 1.0d);
                        }
                    }
                    Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CONNECTION_FAILURE_", this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                }
                throw e;
            } finally {
                if (this._logMetric) {
                    Log2.recordMetric(this._metrics, null, MetricType.RECORD, 0.0d);
                }
            }
        }
    }

    /**
     * Returns the cached client when present; otherwise it loops on connectOnce. A
     * RetryableException counts an attempt and retries until checkRetry gives up. A WPTException
     * of type 2 or 1012, with no explicit channelName and a known channel, adds that channel to
     * excludedTransports and starts over. Any other failure closes the connection and propagates.
     * Example with retries on: the first retryable failure sets attempt to 1 and retries; the
     * second sets it to 2 and checkRetry throws.
     */
    public N connectWithRetries(String channelName, boolean useRetries, String requestedProtocolName, int channelIndex, ConnectionTarget connectionTarget, Set<String> excludedTransports) throws WPTException {
        synchronized (this) {
            if (this._client != null) {
                return this._client;
            }
            // Kept in a field so that a protocol switch made by handleErrorResponse carries into
            // the next pass of the loop.
            this._protocolName = requestedProtocolName;
            while (true) {
                int attempt = 0;
                while (true) {
                    Log2.debug("Connection", "Connection Attempt #:" + attempt + ": Excluded transports :" + excludedTransports, null);
                    boolean failedOver;
                    try {
                        try {
                            // On success the cached client is assigned and returned without
                            // closing the transport.
                            return this._client = connectOnce(channelName, this._protocolName, channelIndex, connectionTarget, excludedTransports);
                        } catch (RetryableException e) {
                            // When the wrapped cause is a WPTException, as handleErrorResponse
                            // supplies, it is counted under its own type.
                            Exception cause = e.a;
                            if (cause instanceof WPTException && this._logMetric) {
                                Log2.recordMetric(this._metrics, String.format("%s%d_%s_%s", new Object[]{"CLIENT_WPTE_ERROR_CODE_", Integer.valueOf(((WPTException) cause).getType()), this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                            }
                            attempt++;
                            // Throws WPTException once the attempts are used up. That throw lands
                            // in the outer Throwable handler, which closes the connection before
                            // propagating it.
                            checkRetry(useRetries, attempt, e);
                            failedOver = false;
                        } catch (WPTException e) {
                            if (this._logMetric) {
                                String message = e.getMessage();
                                if (!StringUtils.isEmpty(message) && message.contains("SocketTimeoutException")) {
                                    // A socket timeout found in the message is counted under code
                                    // 1007 instead of the exception's own type.
                                    Log2.recordMetric(this._metrics, String.format("%s%d_%s_%s", new Object[]{"CLIENT_WPTE_ERROR_CODE_", Integer.valueOf(1007), this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                                } else {
                                    Log2.recordMetric(this._metrics, String.format("%s%d_%s_%s", new Object[]{"CLIENT_WPTE_ERROR_CODE_", Integer.valueOf(e.getType()), this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                                }
                            }
                            Log2.warn("Connection", "Exception in connection. Exception code :" + e.getType() + "LogMetric :" + this._logMetric, null);
                            // Failover needs all three conditions: no channelName fixed by the
                            // caller, type 2 or 1012 as produced by handleConnectionError, and a
                            // channel recorded by getTransport that can be excluded.
                            if (!StringUtils.isEmpty(channelName) || (e.getType() != 2 && e.getType() != 1012) || this.channel == null) {
                                throw e;
                            }
                            Log2.info("Connection", "Excluded transport :" + this.channel, null);
                            if (this._logMetric) {
                                Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CONNECTION_FAIL_OVER_", this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                            }
                            // getTransport skips excluded channels when choosing among a remote
                            // device's routes, so the next pass tries another one.
                            excludedTransports.add(this.channel);
                            failedOver = true;
                        }
                    } catch (Throwable th) {
                        // Any escaping failure closes the transport first, so no half-open
                        // connection stays cached.
                        close();
                        throw th;
                    }
                    // Closed before retrying so that the next connectOnce opens a fresh transport.
                    close();
                    if (failedOver) {
                        // Start counting attempts again on the remaining transports
                        break;
                    }
                }
            }
        }
    }

    /**
     * Makes a single connection attempt: it resolves the channel, gets a transport, and either
     * reuses a cached client or opens the transport and builds the client. Every exception goes
     * through handleConnectionError and then handleErrorResponse, which may throw a typed
     * WPTException or a RetryableException. If neither throws, a generic type -1 WPTException is
     * raised.
     */
    public synchronized N connectOnce(String toChannel, String protocolName, int channelIdx, ConnectionTarget connectionTarget, Set<String> excludedTransportNames) throws WPTException {
        String message = "doConnectOnce, device=" + TransportUtils.describeDevice(this._device) + ", service=" + this._description + ", protocol=" + protocolName + ", channel=" + toChannel + "; excluded=" + excludedTransportNames;
        Log2.debug("Connection", message, null);
        try {
            // An explicit toChannel wins. Otherwise the _channels entry at channelIdx is used when
            // in range, and null lets getTransport choose. Example: with _channels [a, b] and
            // toChannel null, channelIdx 1 gives b and channelIdx 2 gives null.
            String channelName = toChannel == null && this._channels != null && channelIdx < this._channels.size() ? this._channels.get(channelIdx) : toChannel;
            this._transport = getTransport(buildConnectionTarget(channelName, connectionTarget), protocolName, 0, excludedTransportNames);
            if (this._transport == null) {
                // Thrown inside the try, so the catch passes it to handleConnectionError, which
                // rethrows it as type 1.
                throw new WPTException(1);
            }
            // Non-null only for a cache transport with a registered client; in that case opening
            // the transport and building a client are skipped.
            this._client = connectedClient();
            if (this._client == null) {
                if (this._logMetric) {
                    // The setup timer spans the transport open and client creation. The catch
                    // removes it on failure instead of stopping it.
                    Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CONNECTION_SETUP_TIME_", this._serviceName, this.channel}), MetricType.START_TIMER, 0.0d);
                }
                this._transport.open();
                if (this._transport instanceof WhisperLinkTransport) {
                    WhisperLinkTransport whisperLinkTransport = (WhisperLinkTransport) this._transport;
                    TServiceClientFactory<T> clientFactory = getClientFactory();
                    // The protocol is created once per transport and reused on later connects.
                    if (whisperLinkTransport.protocol == null) {
                        whisperLinkTransport.protocol = whisperLinkTransport.createProtocol(whisperLinkTransport);
                    }
                    this._client = (N) clientFactory.getClient(whisperLinkTransport.protocol);
                    TTransport transport = whisperLinkTransport.associatedTransport;
                    TProtocol tProtocol = transport == null ? null : whisperLinkTransport.createProtocol(transport);
                    this._protocolClient = tProtocol != null ? (N) getClientFactory().getClient(tProtocol) : null;
                } else {
                    // Transports other than WhisperLinkTransport get a plain binary protocol.
                    this._client = (N) getClientFactory().getClient(new TBinaryProtocol(this._transport));
                }
                if (this._logMetric) {
                    Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CONNECTION_SETUP_TIME_", this._serviceName, this.channel}), MetricType.STOP_TIMER, 0.0d);
                }
            }
        } catch (Exception e2) {
            Log2.debug("Connection", "Exception in connection:" + e2.getMessage(), e2);
            if (this._logMetric) {
                Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CONNECTION_SETUP_TIME_", this._serviceName, this.channel}), MetricType.REMOVE_TIMER, 0.0d);
            }
            // Order matters here: transport-level errors are classified first, and only if that
            // returns is the response code from the peer examined.
            handleConnectionError(e2);
            handleErrorResponse(this._transport, protocolName, e2);
            throw new WPTException(-1, "Unknown error: " + e2.getClass().toString() + ":" + e2.getMessage());
        }
        // Covers a client factory that returned null.
        if (this._client == null) {
            throw new WPTException(-1, "Connection client is null");
        }
        return this._client;
    }

    public synchronized N getClient() {
        return this._client;
    }

    /**
     * For a CacheTransport, looks up a ready client in the shared registry by the transport's
     * address and stores it, counting a metric when none is registered. For other transports it
     * just returns the current _client.
     */
    public final N connectedClient() {
        if (this._transport instanceof CacheTransport) {
            Log2.debug("Connection", "Returning a cache transport for " + this._description.sid, null);
            String str = ((CacheTransport) this._transport).address;
            this._client = (N) CacheTransport.registry.get(str);
            if (this._client == null) {
                Log2.warn("Connection", "Unable to get client for TWpObjectCacheTransport: " + ((CacheTransport) this._transport).address, null);
                if (this._logMetric) {
                    Log2.recordMetric(this._metrics, String.format("%s%s_%s", new Object[]{"CLIENT_TWPOCTRANSPORT_ERROR_", this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                }
            }
        }
        return this._client;
    }

    /**
     * Returns the caller's target unchanged when one is given. Otherwise it builds one from this
     * instance's device and description and the resolved channel.
     */
    public synchronized ConnectionTarget buildConnectionTarget(String channelName, ConnectionTarget connectionTarget) {
        TransportUtils.isLocalDescription(this._description);
        return connectionTarget != null ? connectionTarget : new ConnectionTarget(this._device, this._description, channelName);
    }

    public synchronized TServiceClientFactory<T> getClientFactory() {
        return this._clientFactory;
    }

    /**
     * Resolves the device through the registrar, then obtains a raw transport from the bridge
     * provider, the local provider or a channel factory for the remote device's route. Transports
     * that are neither internal nor cached are wrapped in a WhisperLinkTransport or an
     * AuthTokenManager wrapper. As a side effect it sets this.channel to the chosen channel, or to
     * the requested one when nothing was found. It returns null when no transport could be
     * obtained.
     */
    public final TTransport getTransport(ConnectionTarget connectionTarget, String protocolName, int timeout, Set<String> excludedTransports) throws TTransportException {
        TransportProvider transportManager = TransportProvider.Holder.instance;
        Device device = connectionTarget.device;
        Description description = connectionTarget.description;
        String channel = connectionTarget.channel;
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar = null;
        ConnectionInfo connectionInfo;
        if (device != null && !TransportUtils.isLocalDevice(device)) {
            try {
                // The registrar is itself a ServiceConnection, connected and closed just for this
                // lookup.
                registrar = TransportUtils.createRegistrar();
                connectionInfo = registrar.connect().getConnectionInfo(device.uuid);
            } catch (TException e) {
                Log2.error("TTransportManager", "Exception when trying to get ConnectionInfo from Registrar. Using the default device passed in. Exception :" + e.getMessage(), null);
                // If the lookup fails, a ConnectionInfo is built from the local device and the
                // given device, so the connection still goes ahead.
                connectionInfo = new ConnectionInfo();
                connectionInfo.localDevice = TransportUtils.getLocalDevice(true);
                connectionInfo.device = device;
            } finally {
                if (registrar != null) {
                    registrar.close();
                }
            }
            Device registeredDevice = connectionInfo.device;
            // The registrar's device replaces the given one only if it has routes and, when a
            // channel is requested, a route for that channel. Otherwise the given device is
            // written back into connectionInfo.
            if (registeredDevice != null && registeredDevice.routeCount() != 0 && (StringUtils.isEmpty(channel) || registeredDevice.routes.containsKey(channel))) {
                device = registeredDevice;
            } else {
                connectionInfo.device = device;
            }
        } else {
            connectionInfo = new ConnectionInfo();
            // For a local target, both ends of the connection are the local device.
            connectionInfo.device = connectionInfo.localDevice = TransportUtils.getLocalDevice(true);
        }
        TransportProvider.TransportResult result;
        // Bridge services ignore the requested channel, and the provider's transport is wrapped in
        // a BridgeTransport for the device. A null result leaves both transport and channel null,
        // so this.channel becomes null and failover is not possible.
        if (transportManager.isBridgeService(description)) {
            Log2.debug("TTransportManager", String.format("Get transport for bridge service %s", description.sid), null);
            TransportProvider.TransportResult bridgeResult = transportManager.openTransport(description, null, timeout, excludedTransports);
            if (bridgeResult != null) {
                result = new TransportProvider.TransportResult(new BridgeTransport(bridgeResult.transport, device), bridgeResult.channel);
            } else {
                result = new TransportProvider.TransportResult(null, null);
            }
        } else {
            Device remoteDevice = connectionInfo.device;
            TransportProvider.TransportResult found;
            boolean secure;
            // For the local device, the provider opens the transport for the requested channel,
            // without security.
            if (remoteDevice == null || TransportUtils.isLocalDevice(remoteDevice)) {
                Log2.debug("TTransportManager", String.format("Get transport for local device %s", description.sid), null);
                found = transportManager.openTransport(description, channel, timeout, excludedTransports);
                secure = false;
            } else {
                Log2.debug("TTransportManager", String.format("Get transport for remote device %s", description.sid + "; channel:" + channel), null);
                // Security on the remote link follows the description's security setting.
                secure = TransportUtils.isSecurityEnabled(description.security);
                if (remoteDevice != null && remoteDevice.routeCount() != 0) {
                    ChannelFactory channelFactory;
                    // A requested channel is used only if the device has a route for it; there is
                    // no fallback to another channel.
                    if (!StringUtils.isEmpty(channel)) {
                        if (!StringUtils.isEmpty(channel) && remoteDevice.routeCount() != 0 && remoteDevice.routes.containsKey(channel)) {
                            Log2.debug("TTransportManager", "Getting external transport for channel:" + channel, null);
                            channelFactory = ServiceManager.getInstance().getChannelFactory(channel);
                        } else {
                            channelFactory = null;
                        }
                    } else {
                        // With no channel requested, this collects the factories that are
                        // connected, not excluded and routed on the device, then takes the first
                        // in the TreeSet's order. The choice therefore follows ChannelFactory
                        // ordering rather than the order in which routes are iterated.
                        TreeSet<ChannelFactory> candidates = new TreeSet<>();
                        if (remoteDevice.routeCount() != 0) {
                            for (String routeName : remoteDevice.routes.keySet()) {
                                ChannelFactory candidate = ServiceManager.getInstance().getChannelFactory(routeName);
                                Log2.debug("TTransportManager", "Getting external transport for channel:" + routeName + ": Channel connected? :" + (candidate == null ? false : candidate.isConnected()) + ": ext channel :" + candidate, null);
                                if (candidate != null && candidate.isConnected()
                                        && !(excludedTransports != null && excludedTransports.contains(candidate.getChannel()))
                                        && remoteDevice.routes.get(candidate.getChannel()) != null) {
                                    candidates.add(candidate);
                                }
                            }
                        }
                        Iterator<ChannelFactory> iterator = candidates.iterator();
                        if (iterator.hasNext()) {
                            channelFactory = iterator.next();
                        } else {
                            channelFactory = null;
                        }
                    }
                    if (channelFactory == null) {
                        TextHelper.logJoined("Unable to get external transport, channel factory is null, channel=", channel, "TTransportManager", null);
                        found = null;
                    } else {
                        Route route = remoteDevice.routes.get(channelFactory.getChannel());
                        if (route != null) {
                            TTransport transport;
                            if (secure) {
                                TransportConfig.Builder builder = new TransportConfig.Builder();
                                builder.route = route;
                                // Negative timeouts are clamped to 0; connectOnce passes 0.
                                builder.timeoutMillis = timeout < 0 ? 0 : timeout;
                                transport = channelFactory.createSecureTransport(builder.build());
                            } else {
                                TransportConfig.Builder builder = new TransportConfig.Builder();
                                builder.route = route;
                                builder.timeoutMillis = timeout < 0 ? 0 : timeout;
                                transport = channelFactory.createTransport(builder.build());
                            }
                            found = new TransportProvider.TransportResult(transport, channelFactory.getChannel());
                        } else {
                            TextHelper.logJoined("Unable to get external transport, route info null, channel=", channel, "TTransportManager", null);
                            found = null;
                        }
                    }
                } else {
                    TextHelper.logJoined("Unable to get external transport, device or routes is null, channel=", channel, "TTransportManager", null);
                    found = null;
                }
            }
            // A null result keeps the requested channel, so this.channel still names it in the
            // metrics.
            if (found == null) {
                result = new TransportProvider.TransportResult(null, channel);
            } else {
                ChannelFactory foundFactory = ServiceManager.getInstance().getChannelFactory(found.channel);
                Device localDevice = connectionInfo.localDevice;
                String localRoute;
                // Describes the local device's route on the same channel, when it has one, for use
                // by the wrapping transport.
                if (foundFactory != null && localDevice != null && localDevice.routeCount() > 0 && localDevice.routes.containsKey(found.channel)) {
                    localRoute = foundFactory.describeRoute(localDevice.routes.get(found.channel));
                } else {
                    localRoute = null;
                }
                TTransport transport = found.transport;
                // Wrap every transport that is neither internal nor cached
                if (!(transport instanceof WhisperLinkBaseTransport) && !(transport instanceof CacheTransport)) {
                    // The AuthTokenManager wrapper is used only for secure connections when that
                    // service is registered; otherwise a WhisperLinkTransport wraps the raw
                    // transport.
                    if (ServiceManager.getInstance().hasService(AuthTokenManager.class) && secure) {
                        transport = ServiceManager.getInstance().getService(AuthTokenManager.class)
                                .wrapTransport(transport, null, description, localDevice, remoteDevice, found.channel, protocolName, connectionInfo.capabilities, connectionInfo.attributes, localRoute, localDevice == null ? null : localDevice.metadata, TransportUtils.getDeviceType(localDevice));
                    } else {
                        transport = new WhisperLinkTransport(transport, null, description, localDevice, remoteDevice, true, null, null, found.channel, protocolName, false, connectionInfo.capabilities, connectionInfo.attributes, localRoute, localDevice == null ? null : localDevice.metadata,
                                TransportUtils.getDeviceType(localDevice));
                    }
                }
                result = new TransportProvider.TransportResult(transport, found.channel);
            }
        }
        this.channel = result.channel;
        return result.transport;
    }

    /**
     * Classifies a connection failure into a WPTException, or returns normally when nothing
     * matches so that handleErrorResponse can look at the response. Type 1 stays type 1. A
     * retryable errno in the message gives type 2 after a registrar connectivity check. A Thrift
     * transport error on a local target gives 1006 for a refused connection to a local
     * description, and 1011 otherwise. On a remote device, a TTransportException of type 1 or 3
     * gives 1012.
     */
    public void handleConnectionError(Exception e) throws WPTException {
        boolean noRoute;
        if ((e instanceof WPTException) && ((WPTException) e).getType() == 1) {
            Log2.warn("Connection", "No route to service :" + this._description + ": on device :" + TransportUtils.getDeviceName(this._device), null);
            noRoute = true;
        } else {
            noRoute = false;
        }
        if (noRoute) {
            throw new WPTException(1, e);
        }
        String message = e.getMessage();
        boolean unreachable = false;
        if (message != null) {
            // The first matching name wins, and only that one is logged and counted.
            for (String errno : RETRYABLE_ERRNO_NAMES) {
                if (message.contains(errno)) {
                    Log2.warn("Connection", "Could not reach service." + this._description + "On device :" + TransportUtils.getDeviceName(this._device) + ". Error code :" + errno, null);
                    Log2.debug("Connection", "Message :" + message, null);
                    if (this._logMetric) {
                        Log2.recordMetric(this._metrics, String.format("%s%s_%s_%s", new Object[]{"CLIENT_WPTE_ERROR_CODE_", errno, this._serviceName, this.channel}), MetricType.COUNTER, 1.0d);
                    }
                    unreachable = true;
                    break;
                }
            }
        }
        if (!unreachable) {
            int i = 0;
            if ((this._device == null || TransportUtils.isLocalDevice(this._device)) && (e instanceof TTransportException)) {
                if (e instanceof TTransportException) {
                    String message2 = e.getMessage();
                    if (TransportUtils.isLocalDescription(this._description)) {
                        if ((this._device == null || TransportUtils.isLocalDevice(this._device)) && message2 != null && message2.contains("Connection refused")) {
                            i = 1;
                        }
                    }
                }
                if (i != 0) {
                    throw new WPTException(1006, e);
                }
                throw new WPTException(1011, e);
            }
            if (this._device != null && !TransportUtils.isLocalDevice(this._device) && (e instanceof TTransportException)) {
                int type = ((TTransportException) e).getType();
                // In Thrift, TTransportException types 1 and 3 are NOT_OPEN and TIMED_OUT.
                if (type == 1 || type == 3) {
                    i = 1;
                }
            }
            if (i != 0) {
                throw new WPTException(1012, e);
            }
            return;
        }
        // Asks the registrar to verify connectivity of the target device before reporting it
        // unreachable; failures to reach the registrar are only logged.
        List<Device> asList = Arrays.asList(new Device[]{this._device});
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar = null;
        try {
            registrar = TransportUtils.createRegistrar();
            registrar.connect().verifyConnectivity(asList);
        } catch (TException e2) {
            Log2.error("WhisperLinkUtil", "Could not connect to Registrar", e2);
        } finally {
            if (registrar != null) {
                registrar.close();
            }
        }
        Log2.debug("Connection", "Return ERROR_DEVICE_UNREACHABLE", null);
        throw new WPTException(2, e);
    }

    /**
     * Throws WPTException type -1 with the retry cause when retries are off or retryCount has
     * reached 2; otherwise it returns and the caller retries. With useRetries false, the first
     * retryable failure ends the attempt.
     */
    public final void checkRetry(boolean useRetries, int retryCount, RetryableException e) throws WPTException {
        Log2.debug("Connection", "Attempts per channel :" + retryCount + ": channel :" + this.channel + ": should Retry :" + useRetries, null);
        if (!useRetries || retryCount >= 2) {
            throw new WPTException(-1, e.a);
        }
    }

    /**
     * Reads the peer's response headers from a WhisperLinkTransport and turns the response code
     * into an exception. Codes 401, 501 and 505 can lead to a retry, signalled by a
     * RetryableException that wraps the mapped exception. Any other code throws the mapped
     * exception. For other transports the method returns without throwing.
     */
    public void handleErrorResponse(TTransport transport, String requestedProtocol, Exception e) throws WPTException {
        if (transport instanceof WhisperLinkTransport) {
            WhisperLinkTransport whisperLinkTransport = (WhisperLinkTransport) transport;
            int responseCode = -1;
            try {
                whisperLinkTransport.readResponseHeaders();
                responseCode = whisperLinkTransport.responseCode;
                Log2.debug("Connection", "Error code obtained from response :" + responseCode, null);
            } catch (TTransportException e2) {
                Log2.warn("Connection", "ErrorType: " + e2.getType() + " " + e2, null);
            }
            boolean performRetry = false;
            if (responseCode == -1) {
                Log2.error("Connection", "Could not get response code for connection failure to :" + this._description + ": on device :" + TransportUtils.getDeviceName(this._device), null);
            }
            // Without a response code, a typed WPTException from the original failure is rethrown
            // as it is; any other failure, or type 0, becomes type -1.
            if (responseCode == -1) {
                if (e instanceof WPTException) {
                    WPTException wptException = (WPTException) e;
                    if (wptException.getType() != 0) {
                        throw wptException;
                    }
                }
                throw new WPTException(-1, e);
            }
            WPTException responseException = WhisperLinkTransport.toWPTException(responseCode);
            synchronized (this) {
                switch (responseCode) {
                    case 401:
                        // On 401 the stored token for the remote device is cleared so the retry
                        // authenticates afresh; a local target, with a null _device, gets no
                        // retry.
                        Log2.info("Connection", "Unable to authenticate with other device, clearing tokens and retrying (once).", null);
                        if (this._device != null) {
                            if (ServiceManager.getInstance().hasService(AuthTokenManager.class)) {
                                ServiceManager.getInstance().getService(AuthTokenManager.class).clearToken(this._device.uuid);
                            }
                            performRetry = true;
                        }
                        break;
                    case 501:
                        Map<String, String> headers = whisperLinkTransport.responseHeaders;
                        String supportedProtocols;
                        if (headers == null) {
                            supportedProtocols = null;
                        } else {
                            supportedProtocols = headers.get("x-amzn-avail-prots");
                        }
                        Log2.info("Connection", "supported headers :" + supportedProtocols, null);
                        String newProtocol = null;
                        if (!StringUtils.isEmpty(supportedProtocols)) {
                            // Picks the first listed protocol that is supported locally and
                            // differs from the current one. Example: a header value of "p1, p2"
                            // with current protocol p1 skips p1 and picks p2 if it is supported.
                            for (String candidate : supportedProtocols.split(",")) {
                                String trimmed = candidate.trim();
                                if (TransportUtils.isSupportedProtocol(trimmed) && !trimmed.equals(this._protocolName)) {
                                    newProtocol = trimmed;
                                    break;
                                }
                            }
                        }
                        if (!StringUtils.isEmpty(newProtocol)) {
                            Log2.info("Connection", "Specified protocol " + requestedProtocol + " is not supported, attempting connection again with new protocol: " + newProtocol, null);
                            // connectWithRetries reads this field on the next pass of its loop.
                            this._protocolName = newProtocol;
                            performRetry = true;
                        }
                        break;
                    default:
                        // A 505 on a remote device leads to a retry only if verifyDevice succeeds
                        // for the current channel.
                        if (responseCode == 505 && this._device != null) {
                            Log2.info("Connection", "Service requires symmetric discovery but the local device is unknown on destination device", null);
                            if (WhisperLinkBaseTransport.verifyDevice(this._device, this.channel)) {
                                performRetry = true;
                            }
                        }
                        Log2.debug("Connection", "Error code is not recognized, code=" + responseCode, null);
                        break;
                }
            }
            Log2.debug("Connection", "Error code obtained from response=" + responseCode + ", performRetry=" + performRetry, null);
            if (performRetry) {
                // connectWithRetries counts this as one attempt, so with retries on, a second
                // retryable failure on the same channel ends the loop.
                throw new RetryableException("Connection retry is possible", responseException);
            }
            throw responseException;
        }
    }
}
