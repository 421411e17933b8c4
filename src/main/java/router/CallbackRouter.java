/*
 * Keeps, for each remote listener, the filter map it subscribed with, and answers refresh requests
 * by collecting this device's services that match the filter and pushing them to that listener
 * through the CallbackConnectionCache. A listener must be registered through addServiceFilter
 * before refresh can reach it, since refresh returns false for a listener the cache does not hold.
 * removeServiceFilter drops both the stored filter and the cached callbacks, and only when the
 * given filter equals the stored one.
 */
package router;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.connection.Log2;
import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import app.link.sdk.platform.service.ServiceBase;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.DiscoveryApi;
import discovery.rpc.Listener;
import discovery.rpc.ServiceEndpoint;
import discovery.rpc.ServiceIface;
import discovery.rpc.ServiceProcessor;
import filter.StringMapFilter;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Handler of the filter subscriptions ServiceProcessor receives: a listener subscribes to the
 * services matching a filter map (key "sid": that service; no key: every service of this
 * device), unsubscribes, or asks for a refresh, which sends it servicesUpdate (each matching
 * service with the device it is on) and refreshComplete through DiscoveryApi. A system service:
 * other devices reach it through its ServiceProcessor.
 */
public class CallbackRouter extends ServiceBase implements ServiceIface {
    private static final String TAG = "CallbackRouter";
    public static final Description DESCRIPTION = new Description("callbacks", null, 0, 0, 0, (short) 0);

    public final RegistrarService registrar;
    public final CallbackConnectionCache cache;
    /**
     * Keyed by CallbackConnectionCache.listenerKey, so a second addServiceFilter for the same
     * listener replaces its earlier filter map.
     */
    public final Map<String, Map<String, String>> filtersByListener = new ConcurrentHashMap<String, Map<String, String>>();

    public CallbackRouter(RegistrarService registrar, CallbackConnectionCache cache) {
        this.registrar = registrar;
        this.cache = cache;
    }

    public void addServiceFilter(Map<String, String> filters, Listener listener) {
        cache.addListener(listener, new DiscoveryApi.Client.ClientFactory(), DiscoveryApi.class);
        filtersByListener.put(CallbackConnectionCache.listenerKey(listener), filters);
    }

    public void removeServiceFilter(StringMapFilter filter, Listener listener) {
        String key = CallbackConnectionCache.listenerKey(listener);
        // Map.equals compares entries, so a stored {sid=a} is left in place by a request carrying
        // {sid=b}. A listener with no stored filter compares against null and is never removed
        // here.
        if (filter.filters.equals(filtersByListener.get(key))) {
            filtersByListener.remove(key);
            cache.removeCallbacks(key);
        }
    }

    public boolean refresh(final Map<String, String> filters, Listener listener) {
        final List<ServiceEndpoint> endpoints = new ArrayList<ServiceEndpoint>();
        // A null map or one without "sid" matches every local service; {sid=x} keeps only services
        // whose sid is "x".
        String sid = filters == null ? null : filters.get("sid");
        Device device = TransportUtils.getLocalDevice(false);
        for (Description service : registrar.deviceStore.getAllServices()) {
            if (sid == null || sid.equals(service.sid)) {
                endpoints.add(new ServiceEndpoint(device, service));
            }
        }
        // The endpoint list is built before this check, but nothing is sent to an unknown
        // listener.
        if (!cache.hasListener(listener)) {
            return false;
        }
        // Both calls run on one client, servicesUpdate first, so the listener has the full list
        // before refreshComplete. A delivery failure is only logged and the method still returns
        // true.
        cache.invokeListener(listener, new ServiceConnection.ClientCallback<DiscoveryApi.Callback>() {
            @Override
            public void onClient(DiscoveryApi.Callback callback) throws TException {
                callback.servicesUpdate(filters, endpoints);
                callback.refreshComplete(filters);
            }

            @Override
            public void onError(int code) {
                Log2.warn(TAG, "Refresh not delivered: " + code, null);
            }
        });
        return true;
    }

    @Override
    public Object asObject() {
        return this;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class[] { DiscoveryApi.class };
    }

    @Override
    public Description getRegistrarDescription() {
        return DESCRIPTION;
    }

    @Override
    public TProcessor getProcessor() {
        // Each call builds a new processor, and every one of them dispatches to this same
        // instance.
        return new ServiceProcessor<ServiceIface>(this);
    }
}
