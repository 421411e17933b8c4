/*
 * Acts as the registrar behind a Thrift processor: it records locally registered services and
 * callback endpoints, answers queries about known devices and their services, and passes discovery
 * work to a DiscoveryManager. registerService and registerCallback validate a description and then
 * write it to three places: serviceEntries (channels and owning app), deviceStore (under the local
 * device) and, for ordinary services, registeredDescriptions. createTransport later reads
 * serviceEntries to pick a channel and build a transport for a sid. Listeners are kept in
 * callbackCache and are notified under this object's monitor, so two notifications never run at
 * the same time. announceDiscoveryRecords does nothing until start has set started, and stop
 * clears the entries, the registration store and the listener cache.
 */
package router;

import app.common.text.StringUtils;
import core.ServiceManager;
import app.link.sdk.platform.service.AppContext;
import app.link.sdk.platform.service.ServiceBase;
import app.link.sdk.router.verifier.ConnectivityVerifier;
import app.link.sdk.router.verifier.DeviceFoundVerifier;
import app.link.sdk.router.verifier.DeviceLostVerifier;
import discovery.rpc.ConnectionInfo;
import discovery.rpc.Description;
import discovery.rpc.DescriptionFilter;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.DeviceServiceList;
import discovery.rpc.DiscoveryApi;
import discovery.rpc.RegistrarProcessor;
import discovery.rpc.DiscoveryService;
import discovery.rpc.Listener;
import app.server.WhisperPlayServer;
import app.cache.transport.AuthTokenManager;
import app.cache.transport.TransportFactory;
import app.cache.transport.TransportProvider;
import app.cache.transport.CacheTransport;
import app.cache.transport.WhisperLinkBaseTransport;
import app.cache.transport.WhisperLinkTransport;
import app.link.sdk.transport.api.ApiLevel;
import app.connection.ServiceConnection.ClientCallback;
import app.connection.Log2;
import app.link.sdk.util.MatchAllFilter;
import app.connection.TaskRunner;
import app.connection.TransportUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Both of the Thrift interfaces it serves are exposed through getSupportedClasses, and
 * getProcessor builds the processor over this instance.
 */
public class RegistrarService extends ServiceBase implements DeviceServiceIface {

    private static final String TAG = "RegistrarService";
    /**
     * Shared by all instances and filled once by the static block; shouldNotifyCallback checks a
     * device's route channels against it.
     */
    public static final Set<String> defaultChannels = new HashSet<String>();
    /**
     * Passed to callbackCache when listeners are added, and also used as the lock under which
     * callbackCounter is incremented.
     */
    public static DiscoveryService.DiscoveryClient.DiscoveryClientFactory discoveryClientFactory =
            new DiscoveryService.DiscoveryClient.DiscoveryClientFactory();
    /**
     * Increments happen inside a block synchronized on discoveryClientFactory, so each
     * registerCallback call reads a distinct value before bumping it.
     */
    public static volatile long callbackCounter = 0;
    public static Description registrarDescription = TransportUtils.createRegistrarDescription();
    /**
     * Each callback description is copied from this template, and registerCallback then sets
     * accessLevel, version and security on the copy.
     */
    public static Description callbackTemplate = new Description();
    public DiscoveryManager discoveryManager;
    /**
     * Set by start and cleared by stop; announceDiscoveryRecords reads it to decide whether to
     * announce.
     */
    public boolean started;
    public RegistrationStore registrationStore = new RegistrationStore();
    public DeviceStore deviceStore = new DeviceStore();
    /**
     * Keyed by sid. When a sid is present here, registerService requires the caller's app id to
     * match the launcher's and returns the launcher's description instead of the caller's.
     * getAppId also checks this map before serviceEntries.
     */
    public Map<String, ServiceLauncher> serviceLaunchers = new ConcurrentHashMap<String, ServiceLauncher>();
    public Map<String, ServiceLauncher> pendingServices = new ConcurrentHashMap<String, ServiceLauncher>();
    /**
     * Sids in this map are refused by registerService and skipped by deregisterService.
     */
    public Map<String, Description> systemServices = new ConcurrentHashMap<String, Description>();
    /**
     * Holds only descriptions added through the ordinary registerService path; getServicesByDevice
     * merges them into the local device's list, and deregisterService removes them.
     */
    public Map<String, Description> registeredDescriptions = new ConcurrentHashMap<String, Description>();
    /**
     * The sid-to-channel table that createTransport and getAppId read. Entries are replaced on
     * re-registration and emptied by stop.
     */
    public Map<String, ServiceEntry> serviceEntries = new ConcurrentHashMap<String, ServiceEntry>();
    public CallbackConnectionCache callbackCache = new CallbackConnectionCache(
            new Class[] { DiscoveryService.class, DiscoveryApi.class });
    /**
     * A plain HashSet, so access in the shown code is wrapped in a block synchronized on the set
     * itself.
     */
    public Set<String> startingServices = new HashSet<String>();
    /**
     * Per-sid routing record. includesSelf is fixed when the entry is built and tells
     * createTransport to try the local channel before the listed ones.
     */
    public static class ServiceEntry {

        public Description description;
        public List<String> channels;
        public boolean includesSelf;
        public String appId;

        public ServiceEntry(Description d, List<String> channels, boolean includesSelf, String appId) {
            this.description = d;
            this.channels = channels;
            this.includesSelf = includesSelf;
            this.appId = appId;
        }
    }
    public CallbackRouter callbackRouter;

    static {
        // Defaults for every callback description copied from the template.
        callbackTemplate.accessLevel = 1;
        callbackTemplate.version = 1;

        // These two names are also the channels stopDiscovery leaves DiscoveryManager2 tracking.
        defaultChannels.add("inet");
        defaultChannels.add("cloud");
    }

    public RegistrarService() {
        // The router is built first because the DiscoveryManager constructor takes it.
        this.callbackRouter = new CallbackRouter(this, callbackCache);
        this.discoveryManager = new DiscoveryManager(this, callbackRouter);
        started = false;
    }


    @Override
    public Object asObject() {
        return this;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class[] { DiscoveryService.class, DiscoveryApi.class };
    }

    @Override
    public TProcessor getProcessor() {
        return new RegistrarProcessor<>(this);
    }

    /**
     * Inside a Thrift call served by WhisperPlayServer, the thread-local transport holds the peer,
     * and its app id is used. Outside such a call the id comes from AppContext. The cast requires
     * any transport found there to be a WhisperLinkBaseTransport.
     */
    public final String getCallerAppId() {
        TTransport transport = WhisperPlayServer.currentTransport.get();
        if (transport != null) {
            return ((WhisperLinkBaseTransport) transport).getPeerAppId();
        }
        return AppContext.instance().callingAppId();
    }

    /**
     * Any existing entry with the same sid is overwritten. includesSelf is true only if some
     * channel equals the local channel name. For example, with channels [A, B] and local channel B
     * it is true, and with [A] or an empty list it is false. A null channel list throws when
     * iterated.
     */
    public final void registerServiceEntry(List<String> channels, Description description, String appId) {
        Log2.info(TAG, String.format("Registering service %s from package %s", description.sid, appId), null);
        String localChannel = ServiceManager.getInstance().getLocalChannelName();
        boolean includesSelf = false;
        for (String channel : channels) {
            if (channel.equals(localChannel)) {
                includesSelf = true;
                break;
            }
        }
        serviceEntries.put(
                description.sid,
                new ServiceEntry(description, channels, includesSelf, appId));
    }

    /**
     * Only the entry and the local device's store record are removed; registeredDescriptions is
     * left as is.
     */
    public void removeServiceEntry(String sid) {
        serviceEntries.remove(sid);
        deviceStore.removeService(TransportUtils.getLocalDeviceId(), sid);
    }

    @Override
    public synchronized void initialize() {
    }

    @Override
    public synchronized void start() {
        this.started = true;
        this.discoveryManager.startDiscovery();
    }

    @Override
    public synchronized void stop() {
        Log2.info(TAG, "Stopping Register Service", null);
        started = false;
        serviceEntries.clear();
        registrationStore.clear();
        callbackCache.clear();
    }

    @Override
    public List<DeviceServiceList> getAllServices() {
        List<DeviceServiceList> result = new ArrayList<DeviceServiceList>();
        DeviceStore store = deviceStore;
        // The store lock is held for the whole loop, so entries cannot change during iteration;
        // the inner block on the same monitor simply re-enters it.
        synchronized (store) {
            for (Map.Entry<String, DeviceEntry> e : store.entries.entrySet()) {
                Device device = null;
                synchronized (store) {
                    device = store.toDevice(e, true);
                }
                if (device != null) {
                    result.add(new DeviceServiceList(device, DeviceStore.filterByDevice(e.getValue()
                            .getServices(), device)));
                }
            }
        }
        return result;
    }

    /**
     * Synchronized with start and stop, so started cannot change between the check and the
     * announce.
     */
    public synchronized void announceDiscoveryRecords(boolean force) {
        Log2.debug(TAG, "announce discovery records: started=" + started + ",force=" + force, null);
        if (started) {
            discoveryManager.announce(force);
        }
    }

    /**
     * Runs three steps in order: stop every explorer, reset DiscoveryManager2 to the default
     * channels, then shut down the two verifiers inside ConnectivityVerifier.
     */
    public void stopDiscovery() {
        Log2.debug(TAG, "stop discovery", null);
        DiscoveryManager manager = discoveryManager;
        Log2.debug("DiscoveryManager", "Stopping explorers", null);
        for (Explorer explorer : manager.getExplorers()) {
            if (explorer != null) {
                try {
                    // A failure on one explorer is logged and the loop goes on to the rest.
                    explorer.stop(false);
                } catch (Throwable e) {
                    Log2.debug("DiscoveryManager", "Fail to stop the explorer", e);
                }
            }
        }
        DiscoveryManager2 manager2 = manager.discoveryManager2;
        Log2.info("DiscoveryManager2", "stop", null);
        synchronized (manager2.lock) {
            // only the default channels stay tracked once discovery stops
            manager2.channels.clear();
            manager2.channels.add("inet");
            manager2.channels.add("cloud");
            // Called while still holding manager2.lock, so the channel set cannot change before it
            // is applied.
            manager2.updateChannels();
        }
        ConnectivityVerifier verifier = manager.connectivityVerifier;
        // If the verifier is already stopped, the dispatcher and executor shutdown below is
        // skipped entirely.
        if (!verifier.running) {
            Log2.warn("ConnectivityVerifier", "Already stopped, don't stop again", null);
        } else {
            // The flag is cleared before the dispatchers are interrupted.
            verifier.running = false;
            DeviceLostVerifier lostVerifier = verifier.lostVerifier;
            synchronized (lostVerifier) {
                Thread dispatcher = lostVerifier.dispatcher;
                if (dispatcher != null) {
                    // The dispatcher is interrupted and then joined for at most WAIT_TIMEOUT. If
                    // the join itself is interrupted, the thread's interrupt flag is restored and
                    // the executor is still shut down.
                    dispatcher.interrupt();
                    try {
                        lostVerifier.dispatcher.join(DeviceLostVerifier.WAIT_TIMEOUT);
                    } catch (InterruptedException e) {
                        Log2.warn("DeviceLostVerifier", "Interrupted while waiting for dispatcher to quit", null);
                        Thread.currentThread().interrupt();
                    }
                }
                lostVerifier.executor.shutdown(DeviceLostVerifier.SHUTDOWN_TIMEOUT, DeviceLostVerifier.WAIT_TIMEOUT);
            }
            // Same sequence as for the lost-device verifier, under the found verifier's own
            // monitor.
            DeviceFoundVerifier foundVerifier = verifier.foundVerifier;
            synchronized (foundVerifier) {
                Thread dispatcher = foundVerifier.dispatcher;
                if (dispatcher != null) {
                    dispatcher.interrupt();
                    try {
                        foundVerifier.dispatcher.join(DeviceFoundVerifier.WAIT_TIMEOUT);
                    } catch (InterruptedException e) {
                        Log2.warn("DeviceFoundVerifier", "Interrupted while waiting for dispatcher to quit", null);
                        Thread.currentThread().interrupt();
                    }
                }
                foundVerifier.executor.shutdown(DeviceFoundVerifier.SHUTDOWN_TIMEOUT, DeviceFoundVerifier.WAIT_TIMEOUT);
            }
        }
    }

    @Override
    public void searchAll(Description description, List<String> explorerIds, boolean force)
            throws TException {
        try {
            discoveryManager.searchAll(explorerIds, force);
        } catch (IllegalStateException e) {
            if (explorerIds != null) {
                throw new TException("Search for all devices on explorers failed", e);
            } else {
                Log2.info(TAG, "Full search on SearchAll that ran into a problem on an individual explorer: "
                        + e.getMessage(), null);
            }
        }
    }

    @Override
    public void deregisterDataExporter(Description description) {
        RegistrarStore store = RegistrarStore.getInstance();
        Log2.info("RegistrarStore", "removeDataExporter :" + description, null);
        for (String provider : store.providersByExporter.getOrDefault(description, Collections.<String>emptyList())) {
            store.exporterByProvider.remove(provider);
        }
        store.providersByExporter.remove(description);
    }

    @Override
    public void registerDataExporter(Description service, List<String> dataProviders) {
        RegistrarStore store = RegistrarStore.getInstance();
        Log2.info("RegistrarStore", "Associate data exporter :" + service, null);
        if (dataProviders == null || service == null) {
            throw new IllegalArgumentException("Data Provider or Data Exporter cannot be null");
        }
        store.providersByExporter.put(service, dataProviders);
        for (String provider : dataProviders) {
            Log2.info("RegistrarStore", "Adding data provider :" + provider, null);
            store.exporterByProvider.put(provider, service);
        }
    }

    @Override
    public Device getDevice(String uuid) throws TException {
        Device device = deviceStore.getDevice(uuid, true);
        if (device == null) {
            throw new TException("No device found with the input uuid=" + uuid);
        }
        return device;
    }

    @Override
    public List<Device> getKnownDevices(DescriptionFilter filter) {
        if (filter == null) {
            filter = new MatchAllFilter(null);
        }

        // Only when __isset[0] is set and unavailable is true are unavailable devices admitted; in
        // that case requireAvailable is false.
        boolean assumeLocal = filter.__isset[0] && filter.unavailable;
        DeviceStore store = deviceStore;
        String sid = filter.sid;
        boolean requireAvailable = !assumeLocal;
        List<Device> result;
        synchronized (store) {
            result = new ArrayList<Device>();
            for (Map.Entry<String, DeviceEntry> entry : store.entries.entrySet()) {
                DeviceEntry value = entry.getValue();
                Device device = value.availableDevice(requireAvailable);
                if (device == null) {
                    continue;
                }
                if (StringUtils.isEmpty(sid)) {
                    result.add(device);
                    continue;
                }
                Description service;
                // Availability and the service lookup are read under the entry's lock, so a device
                // cannot turn unavailable between the two. Example: with requireAvailable true and
                // the entry unavailable, service stays null and the device is skipped.
                synchronized (value) {
                    if (!requireAvailable || value.isAvailable()) {
                        service = value.services.get(sid);
                    } else {
                        service = null;
                    }
                }
                if (service != null
                        && TransportUtils.isAccessible(service, TransportUtils.isSeenFromThisDevice(device))) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    @Override
    public ConnectionInfo getConnectionInfo(String uuid) throws TException {
        return lookupService(uuid, ApiLevel.API_LEVEL1);
    }

    @Override
    public ConnectionInfo getConnectionInfo2(String uuid) throws TException {
        return lookupService(uuid, ApiLevel.API_LEVEL2);
    }

    /**
     * Level 1 resolves the device through deviceStore via getDevice. Level 2 resolves it from the
     * DiscoveryManager2 device cache. Both throw TException for an unknown uuid. capabilities is
     * always a digest of every service in deviceStore, whatever device was asked for.
     */
    public final ConnectionInfo lookupService(String uuid, ApiLevel apiLevel) throws TException {
        ConnectionInfo info = new ConnectionInfo();
        Device localDevice = TransportUtils.getLocalDevice(true);
        info.security = 0;
        // Marks security as explicitly set, alongside the zero value just assigned.
        info.fieldSet[0] = true;
        info.localDevice = localDevice;
        Device device = null;
        switch (apiLevel) {
        case API_LEVEL1:
            device = getDevice(uuid);
            break;
        case API_LEVEL2:
            DiscoveryManager2.DeviceCache cache = discoveryManager.discoveryManager2.deviceCache;
            synchronized (cache.lock) {
                DiscoveryManager2.DeviceCache.CachedDevice cached = cache.devices.get(uuid);
                if (cached != null) {
                    // The Device is constructed while cache.lock is held, so the cached entry
                    // cannot change during construction.
                    device = new Device(cached.device);
                }
            }
            if (device == null) {
                throw new TException("No device in DM2 with uuid=" + uuid);
            }
            break;
        }
        info.device = device;
        DeviceStore store = deviceStore;
        String servicesDigest;
        synchronized (store) {
            servicesDigest = DeviceStore.describeAll(store.getAllServices());
        }
        info.capabilities = servicesDigest;
        return info;
    }

    @Override
    public void addRegistrarListener(Listener listener) {
        try {
            callbackCache.addListener(listener, discoveryClientFactory, DiscoveryService.class);
        } catch (IllegalArgumentException e) {
            Log2.warn(TAG, "Illegal add listener argument: " + TransportUtils.describeListener(listener)
                    + " Reason:" + e.getMessage(), null);
        }
    }

    @Override
    public void verifyConnectivity(List<Device> devices) {
        try {
            discoveryManager.verifyDevices(devices);
        } catch (Exception e) {
            Log2.error(TAG, "Exception in Connectivity Verifier", e);
        }
    }

    /**
     * Synchronized on this instance, the same monitor that invokeServiceRemovedCallback takes, so
     * the two never dispatch at once.
     */
    public synchronized void invokeCallbacks(Class<?> cls, ClientCallback cb) {
        Set<Listener> listeners = callbackCache.getListeners(cls);
        Log2.debug(TAG, "Invoke callback, number of callbacks=" + listeners.size(), null);
        for (Listener listener : listeners) {
            callbackCache.invokeListener(listener, cb);
        }
    }

    /**
     * For any sid not starting with "amzn.aiv" the result is true. For such a sid, it is false
     * when the device has a route on "inet" or "cloud". Example: routes {inet, X} give false,
     * routes {X} give true, and a device not found gives true.
     */
    public final boolean shouldNotifyCallback(String deviceId, String sid) {
        boolean isClient = true;
        if (sid.startsWith("amzn.aiv")) {
            isClient = true;
            Device device = null;
            try {
                // getDevice declares no TException; the guard keeps the handler below legal
                if (false) {
                    throw (TException) null;
                }
                // A null result, like an empty route map, keeps isClient true.
                device = discoveryManager.deviceStore.getDevice(deviceId, true);
            } catch (TException e1) {
                Log2.warn(TAG, "Exception when attempting to get the latest device and invoke hacked callback :"
                        + e1.getMessage(), null);
            }
            if (device != null && device.routeCount() != 0) {
                for (String entry : device.routes.keySet()) {
                    if (defaultChannels.contains(entry)) {
                        isClient = false;
                        break;
                    }
                }
            }
        }
        return isClient;
    }

    @Override
    public List<Description> getServicesByDevice(Device device) {
        List<Description> copy = deviceStore.getServicesFor(device.uuid);
        if (TransportUtils.isLocalDevice(device)) {
            for (Description registered : registeredDescriptions.values()) {
                if (!copy.contains(registered)) {
                    copy.add(registered);
                }
            }
        } else {
            return DeviceStore.filterByDevice(copy, device);
        }
        return copy;
    }

    @Override
    public Description registerService(Description tempDescription, List<String> channels)
            throws TException {
        if (tempDescription == null) {
            throw new TException("Cannot register null service description");
        }
        if (systemServices.containsKey(tempDescription.sid)) {
            throw new TException("Cannot register taken system service names. Service name :" 
                    + tempDescription.sid);
        }
        if (TransportUtils.isCallback(tempDescription)) {
            throw new TException("Cannot register service with callback name. Service name :" 
                    + tempDescription.sid);
        }

        // anything but an unsecured service with access level 0, 1 or 2 needs the security extension
        if (!(tempDescription.security == 0
                && (tempDescription.accessLevel == 0
                        || tempDescription.accessLevel == 1
                        || tempDescription.accessLevel == 2))) {
            // Example: security 0 with accessLevel 3, or any non-zero security, needs an
            // AuthTokenManager service; without one, registration fails.
            if (!ServiceManager.getInstance().hasService(AuthTokenManager.class)) {
                throw new TException("Security not supported, cannot register service requiring Security");
            }
        }

        // On this path the launcher's description is recorded and returned. Nothing is added to
        // registeredDescriptions or deviceStore here.
        if (serviceLaunchers.containsKey(tempDescription.sid)) {
            ServiceLauncher launcher = serviceLaunchers.get(tempDescription.sid);
            String callerAppId = getCallerAppId();
            boolean checkForAppID = callerAppId != null && callerAppId.equals(launcher.getAppId());
            if (checkForAppID) {
                Description description = launcher.getDescription();
                registerServiceEntry(channels, description, launcher.getAppId());
                synchronized (launcher) {
                    // notifyAll must run while holding the launcher's monitor; it wakes any thread
                    // waiting on that launcher for registration.
                    launcher.notifyAll();
                }
                return description;
            } else {
                throw new TException("Can't register service, caller registering the service is different from the service parsed from whisperplay.xml");
            }
        }
        // appData is filled in before the description is stored, so every stored copy carries it.
        tempDescription.appData = TransportUtils.ensureAppData(tempDescription.appData, "RegistrarService");
        registeredDescriptions.put(tempDescription.sid, tempDescription);
        registerServiceEntry(channels, tempDescription, getCallerAppId());
        // Publishes the service under the local device, so device queries and
        // getLocalRegisteredServices see it.
        deviceStore.addService(tempDescription, TransportUtils.getLocalDevice(false));
        return tempDescription;
    }

    @Override
    public void search(Description description, List<String> explorerIds)
            throws TException {
        for (String id : explorerIds) {
        }
        searchAll(description, explorerIds, true);
    }

    @Override
    public void setDiscoverable(boolean discoverable, int state, List<String> explorerIds)
            throws TException {
        Log2.debug(TAG, "set discoverable=" + discoverable + ", explorers="
                + new HashSet<String>(explorerIds), null);

        try {
            if (discoverable) {
                discoveryManager.setDiscoverable(
                        discoveryManager.buildSet(discoveryManager.toExplorers(explorerIds), true),
                        "Start discoverable");
            } else {
                discoveryManager.setDiscoverable(
                        discoveryManager.buildSet(discoveryManager.toExplorers(explorerIds), false),
                        "Stop discoverable");
            }
        } catch (IllegalStateException e) {
            throw new TException("Fail to change discoverability of the explorers", e);
        }
    }

    @Override
    public List<Description> getFilteredServices(DescriptionFilter filter) throws TException {
        Device device = filter.device;
        if (device == null) {
            throw new TException("Device cannot be null");
        }
        List<Description> services = new ArrayList<Description>(1);
        String uuid = device.uuid;
        Description service = deviceStore.getService(uuid, filter.sid);
        if (service != null) {
            services.add(service);
        } else {
            Log2.debug(TAG, "service can't be found on device=" + uuid + ", sid=" + filter.sid, null);
        }
        return services;
    }

    @Override
    public Description getRegistrarDescription() {
        return registrarDescription;
    }

    @Override
    public void deregisterService(Description description) {
        Device localDevice = TransportUtils.getLocalDevice(true);
        if (localDevice != null && description != null) {
            String descriptionId = description.sid;
            Log2.info(TAG, "Trying to deRegister " + descriptionId, null);
            if (systemServices.containsKey(descriptionId)) {
                Log2.debug(TAG, "Don't deregister system service=" + descriptionId, null);
                return;
            }
            synchronized (startingServices) {
                startingServices.remove(descriptionId);
            }
            registeredDescriptions.remove(descriptionId);
            deviceStore.removeService(localDevice.uuid, descriptionId);
            final ServiceEntry entry = serviceEntries.remove(descriptionId);
            Log2.debug(TAG, "remove service from discovery manager, sid=" + descriptionId, null);
            if (entry != null) {
                invokeCallbacks(DiscoveryService.class, new ClientCallback() {
                    @Override
                    public void onClient(Object callback) throws TException {
                        DiscoveryService.DiscoveryHandler cb = (DiscoveryService.DiscoveryHandler) callback;
                        // Refers to localDevice, which is assigned once and so can be captured by
                        // this anonymous callback.
                        cb.serviceRemoved(localDevice, entry.description, null);
                    }

                    @Override
                    public void onError(int code) {
                        Log2.error(TAG, "Failed to connect to callback: " + code, null);
                    }
                });
            }
        } else {
            Log2.error(TAG, "Invalid service input for registerServiceInternal. "
                    + "localDevice: "
                    + (localDevice == null ? "nullDevice" : localDevice.uuid)
                    + ", description : "
                    + (description == null ? "nullDescription" : description.sid), null);
        }
    }


    /**
     * Only a non-null device with a uuid and exactly one route goes on. Each rejected case bumps
     * its own counter metric and logs a warning. A valid device has its single route's channel
     * mapped to an explorer, and a service exchange with it runs on a background task.
     */
    public void invokeServiceFoundCallback(Device device, String serviceHash) {
        DiscoveryManager manager = discoveryManager;
        Log2.LogMetrics.MetricType counter = Log2.LogMetrics.MetricType.COUNTER;
        boolean valid = false;
        Explorer explorer = null;
        if (device == null) {
            Log2.recordMetric(null, "DEVICE_FROM_CONNECTION_NULL", counter, 1.0);
            Log2.warn("DiscoveryManager", "Remote device is null", null);
        } else if (device.uuid == null) {
            Log2.recordMetric(null, "DEVICE_FROM_CONNECTION_NO_UUID", counter, 1.0);
            Log2.warn("DiscoveryManager", "Remote device has no UUID", null);
        } else if (device.routeCount() == 0) {
            Log2.recordMetric(null, "DEVICE_FROM_CONNECTION_NO_ROUTES", counter, 1.0);
            Log2.warn("DiscoveryManager", "Remote device has no routes :" + device.uuid, null);
        } else if (device.routeCount() != 1) {
            Log2.recordMetric(null, "DEVICE_FROM_CONNECTION_MULTIPLE_ROUTES", counter, 1.0);
            Log2.warn("DiscoveryManager", "Remote device has multiple routes :"
                    + TransportUtils.describeRoutes(device), null);
        } else {
            valid = true;
        }
        if (valid) {
            // With exactly one route, the first key is that route's channel.
            String channel = device.routes.keySet().iterator().next();
            Set<Explorer> explorers = manager.explorersForChannel(channel);
            if (explorers.size() == 0) {
                Log2.info("DiscoveryManager",
                        "Could not process device found from connection as channel :" + channel
                        + " is not related to any explorer.", null);
            } else {
                // on the inet channel an mdns explorer is preferred when several match
                if (explorers.size() > 1 && "inet".equals(channel)) {
                    // If no explorer is named "mdns", the loop runs to the end and explorer is
                    // left as the last one iterated.
                    Iterator<Explorer> iterator = explorers.iterator();
                    while (iterator.hasNext()) {
                        explorer = iterator.next();
                        if ("mdns".equals(explorer.getName())) {
                            break;
                        }
                    }
                } else {
                    explorer = explorers.iterator().next();
                }
                // The task runs on a named background runner, so this method returns without
                // waiting for the exchange.
                TaskRunner.runNamed("DiscoveryManager_SvcExchng",
                        manager.new ServiceExchangeTask(device, explorer, serviceHash, channel, null));
            }
        }
    }

    public void invokeServiceRemovedCallback(Explorer explorer, final Description description,
            final Device remoteDevice) {
        if (description != null) {
            String explorerId = explorer.getName();
            if (explorerId == null) {
                Log2.error(TAG, "Invalid service input for invokeServiceRemovedCallback. "
                        + "device: " + remoteDevice.uuid
                        + ", description : " + description.sid, null);
                return;
            }
            final ServiceRemovedCallback result = new ServiceRemovedCallback(
                    this, remoteDevice, description, explorerId);
            final String deviceId = remoteDevice.uuid;
            final String sid = description.sid;
            // Uses the same monitor as invokeCallbacks. Each DiscoveryService listener gets the
            // callback unless shouldNotifyCallback returns false for this device and sid.
            synchronized (this) {
                for (Listener listener : callbackCache.getListeners(DiscoveryService.class)) {
                    if (shouldNotifyCallback(deviceId, sid) == false) {
                        Log2.debug(TAG, "Registrar callback skipped, callback=" +
                                TransportUtils.describeListener(listener) + " for device :" + deviceId, null);
                    } else {
                        callbackCache.invokeListener(listener, result);
                    }
                }
            }
        } else {
            // Only a null description reaches this branch, so the buffer always names it.
            StringBuffer buffer = new StringBuffer();
            if (description == null) {
                buffer.append(" Description");
            }
            Log2.error(TAG, "Illegal arguments to serviceLost:" + buffer.toString(), null);
        }
    }

    @Override
    public List<Device> getDevicesAndAllExplorerRoutes() {
        List<Device> result = new ArrayList<Device>();
        synchronized (deviceStore) {
            for (Map.Entry<String, DeviceEntry> entry : deviceStore.entries.entrySet()) {
                result.add(entry.getValue().toDevice());
            }
        }
        return result;
    }

    @Override
    public Listener registerCallback(String callbackId, String transport, int accessLevel,
            short version, int security) {

        ArrayList<String> ids = new ArrayList<String>();
        ids.add(transport);

        Description callbackDescription = new Description(callbackTemplate);
        long cbCounter;
        synchronized (discoveryClientFactory) {
            cbCounter = callbackCounter++;
        }
        callbackDescription.sid = "wlink_cb_"
                + cbCounter
                + (StringUtils.isEmpty(callbackId) ? "" : "_" + callbackId);
        callbackDescription.accessLevel = accessLevel;
        // Each assigned field also has its __isset flag set, so it is treated as present.
        callbackDescription.__isset[0] = true;
        callbackDescription.version = version;
        callbackDescription.__isset[3] = true;
        callbackDescription.security = security;
        callbackDescription.__isset[1] = true;

        registerServiceEntry(ids, callbackDescription, getCallerAppId());
        deviceStore.addService(callbackDescription, TransportUtils.getLocalDevice(false));
        Listener listener = new Listener(TransportUtils.getLocalDevice(true), callbackDescription);
        listener.channel = transport;
        return listener;
    }

    @Override
    public void removeRegistrarListener(Listener listener) {

        try {
            if (callbackCache.hasListener(listener)) {
                callbackCache.removeCallbacks(CallbackConnectionCache.listenerKey(listener));
            }

        } catch (IllegalArgumentException e) {
            Log2.warn(TAG, "Illegal remove listener argument: " + TransportUtils.describeListener(listener)
                    + " Reason:" + e.getMessage(), null);

        }
    }

    @Override
    public void deregisterCallback(Listener listener) {
        removeServiceEntry(listener.description.sid);
    }

    @Override
    public List<Description> getLocalRegisteredServices() {
        return deviceStore.getAllServices();
    }

    @Override
    public void cancelSearch(List<String> explorerIds) throws TException {
        try {
            discoveryManager.cancelSearch(explorerIds);
        } catch (IllegalStateException e) {
            throw new TException("Fail to cancel search on explorers", e);
        }
    }

    @Override
    public List<String> getAvailableExplorers() {
        return discoveryManager.explorerNames();
    }

    @Override
    public void clearDiscoveredCache() {
        DiscoveryManager manager = discoveryManager;
        Log2.debug("DiscoveryManager", "clearExternalDevices()", null);
        DeviceStore store = manager.deviceStore;
        synchronized (store) {
            // keep only the local device entry
            String localId = TransportUtils.getLocalDeviceId();
            // The local entry is taken out before clear and put back after, all under the store
            // lock, so readers never see it missing.
            DeviceEntry localEntry = store.entries.remove(localId);
            store.entries.clear();
            if (localEntry != null) {
                store.entries.put(localId, localEntry);
            }
        }
        List<String> ids = manager.explorerNames();
        for (String name : ids) {
            Explorer explorer = manager.explorer(name);
            if (explorer != null) {
                explorer.reset();
            }
        }
    }

    @Override
    public String getAppId(String serviceId) throws TException {
        ServiceLauncher launcher = serviceLaunchers.get(serviceId);
        if (launcher != null) {
            return launcher.getAppId();
        }
        ServiceEntry entry = serviceEntries.get(serviceId);
        if (entry == null) {
            throw new TException("Unable to get AppId for service: " + serviceId);
        }
        return entry.appId;
    }

    @Override
    public void whisperlinkConsumerInit(String appId) {
        Log2.debug(TAG, "whisperlinkConsumerInit: " + appId, null);
        Set<String> keys = serviceEntries.keySet();
        // Removing during this loop is allowed because the key set belongs to a ConcurrentHashMap.
        for (String serviceKey : keys) {
            if (serviceKey.contains(appId)) {
                Log2.debug(TAG, "Cleaning up callback with id :" + serviceKey, null);
                serviceEntries.remove(serviceKey);
                deviceStore.removeService(TransportUtils.getLocalDeviceId(),
                        serviceKey);
            }
        }
        Log2.info(TAG, "Removing all callbacks for app=" + appId, null);

        CallbackConnectionCache cache = callbackCache;
        Log2.debug("CallbackConnectionCache", "removing device callbacks for: " + appId, null);
        if (!StringUtils.isEmpty(appId)) {
            cache.lock.writeLock().lock();
            try {
                // The keys are snapshotted because removeCallbacks changes the map, and the write
                // lock keeps other users out while it does.
                for (String key : new ArrayList<String>(cache.callbacks.keySet())) {
                    if (key.contains(appId)) {
                        cache.removeCallbacks(key);
                    }
                }
            } finally {
                cache.lock.writeLock().unlock();
            }
        }
    }

    /**
     * Returns null for an unregistered sid. Otherwise it picks a channel: the local channel first
     * when includesSelf and a factory exists, else the last listed channel with a factory.
     * Example: channels [A, B] both with factories gives B.
     */
    public TTransport createTransport(String sid) throws TTransportException {
        TTransport transport = null;
        ServiceEntry entry = serviceEntries.get(sid);
        if (entry != null) {
            TransportFactory channel = null;
            if (entry.includesSelf) {
                String absoluteName = ServiceManager.getInstance().getLocalChannelName();
                TransportFactory requested = TransportProvider.Holder.instance.channelFor(absoluteName);
                if (requested != null) {
                    channel = requested;
                }
            }
            if (channel == null) {
                for (String ids : entry.channels) {
                    TransportFactory found = TransportProvider.Holder.instance.channelFor(ids);
                    if (found != null) {
                        channel = found;
                    }
                }
            }
            Log2.debug(TAG, "Obtained internal channel :" + channel.getTransportName(), null);
            // A secure description gets a connecting transport, anything else a client transport.
            if (TransportUtils.usesSecureChannel(entry.description.security)) {
                transport = channel.createConnectingTransport(sid, 0);
            } else {
                transport = channel.createClientTransport(sid, 0);
            }


            // Transports that are already CacheTransport are returned as is. Others are wrapped by
            // AuthTokenManager when the description needs auth and that service exists, and by
            // WhisperLinkTransport otherwise.
            if (transport != null && !(transport instanceof CacheTransport)) {
                Log2.debug(TAG, "Wrapping internal transport for: " + entry.description, null);
                boolean useTransportSecurity = TransportUtils.usesAuth(entry.description.security);
                boolean inbuiltTransportSecurity = ServiceManager.getInstance().hasService(AuthTokenManager.class);
                if (useTransportSecurity && inbuiltTransportSecurity) {
                    AuthTokenManager auth = ServiceManager.getInstance().getService(AuthTokenManager.class);
                    transport = auth.wrapTransport(transport, null, null, null, null, null, null, null, 0, null, null, null);
                } else {
                    transport = new WhisperLinkTransport(transport, null, null, null, null, true, null, null, null, null, true, null, 0, null, null, null);
                }
            }
        } else {
            Log2.warn(TAG, "Service Id is not registered :" + sid, null);
        }
        return transport;
    }
}
