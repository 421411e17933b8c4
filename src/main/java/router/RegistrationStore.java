package router;

import discovery.rpc.Listener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user listeners other devices registered through RemoteServiceApi.
 */
public class RegistrationStore {
    public final Set<Listener> userListeners = ConcurrentHashMap.newKeySet();

    public void clear() {
        userListeners.clear();
    }
}
