package router;

import java.util.Map;

import discovery.rpc.Listener;
import discovery.rpc.ServiceIface;
import filter.StringMapFilter;

/**
 * Handler of the filter subscriptions ServiceProcessor receives: a listener subscribes to the
 * services matching a filter map, unsubscribes, or asks for a refresh.
 */
public interface CallbackRouter extends ServiceIface {
    void addServiceFilter(Map<String, String> filters, Listener listener);

    void removeServiceFilter(StringMapFilter filter, Listener listener);

    boolean refresh(Map<String, String> filters, Listener listener);
}
