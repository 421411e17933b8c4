/*
 * Keeps one registration per listener key, built from device uuid and service id, together with
 * the client factory and the callback classes that listener takes. A read-write lock guards the
 * map: adding, removing and clearing take the write lock, and lookups take the read lock.
 * invokeListener finds the registration under the read lock, then connects and calls back with no
 * lock held. Only classes given to the constructor may be registered.
 */
package router;

import app.connection.Log2;
import app.connection.ServiceConnection;
import com.amazon.whisperlink.exception.WPTException;
import discovery.rpc.Listener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;

/**
 * The listeners subscribed to the registrar's callbacks, by listener key, each with the client
 * factory for its callback service and the callback interfaces it takes.
 */
public class CallbackConnectionCache {
    private static final String TAG = "CallbackConnectionCache";

    /**
     * Guards callbacks and each Registration's classes set; supportedClasses is fixed after
     * construction and needs no lock.
     */
    public final ReadWriteLock lock = new ReentrantReadWriteLock();
    public final Map<String, Registration> callbacks = new HashMap<String, Registration>();
    public final Set<Class<?>> supportedClasses;

    public static class Registration {
        public final Listener listener;
        public final TServiceClientFactory<? extends TServiceClient> factory;
        /**
         * Changed only in addListener under the write lock.
         */
        public final Set<Class<?>> classes = new HashSet<Class<?>>();

        /**
         * The listener and factory from the first registration of a key stay; later adds for that
         * key do not replace them.
         */
        public Registration(Listener listener, TServiceClientFactory<? extends TServiceClient> factory) {
            this.listener = listener;
            this.factory = factory;
        }
    }

    public CallbackConnectionCache(Class<?>[] supportedClasses) {
        // Copies the array into a set, so duplicate classes collapse.
        this.supportedClasses = new HashSet<Class<?>>(Arrays.asList(supportedClasses));
    }

    public static String listenerKey(Listener listener) {
        if (listener == null || listener.description == null || listener.description.sid == null) {
            throw new IllegalArgumentException("Listener has no service");
        }
        // Example: uuid "d1" and sid "s" give "d1/s"; a null device gives "/s", and a null uuid
        // gives "null/s" through string concatenation.
        return (listener.device == null ? "" : listener.device.uuid) + "/" + listener.description.sid;
    }

    public void clear() {
        lock.writeLock().lock();
        try {
            callbacks.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void addListener(Listener listener, TServiceClientFactory<? extends TServiceClient> factory, Class<?> callbackClass) {
        // Checked before any lock, so an unsupported class throws and stores nothing.
        if (!supportedClasses.contains(callbackClass)) {
            throw new IllegalArgumentException("Unsupported callback " + callbackClass);
        }
        // Computed outside the lock; throws IllegalArgumentException for a listener without a
        // service id.
        String key = listenerKey(listener);
        lock.writeLock().lock();
        try {
            Registration registration = callbacks.get(key);
            if (registration == null) {
                registration = new Registration(listener, factory);
                callbacks.put(key, registration);
            }
            // Set semantics make a repeated add of the same class have no effect.
            registration.classes.add(callbackClass);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean hasListener(Listener listener) {
        // Matches by key only, so any Listener with the same device uuid and sid counts as
        // registered.
        String key = listenerKey(listener);
        lock.readLock().lock();
        try {
            return callbacks.containsKey(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    public Set<Listener> getListeners(Class<?> callbackClass) {
        // A new set is returned, so callers can iterate it without holding the lock.
        Set<Listener> listeners = new HashSet<Listener>();
        lock.readLock().lock();
        try {
            for (Registration registration : callbacks.values()) {
                if (registration.classes.contains(callbackClass)) {
                    listeners.add(registration.listener);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return listeners;
    }

    /**
     * key must be in the form listenerKey builds; an unknown key changes nothing.
     */
    public void removeCallbacks(String key) {
        lock.writeLock().lock();
        try {
            callbacks.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Connects to the listener's callback service and hands its client to callback; a failed
     * connection or call goes to onError with its error type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void invokeListener(Listener listener, ServiceConnection.ClientCallback callback) {
        Registration registration;
        lock.readLock().lock();
        try {
            // The lock is released before connecting, so a slow connection does not block writers.
            registration = callbacks.get(listenerKey(listener));
        } finally {
            lock.readLock().unlock();
        }
        if (registration == null) {
            // An unregistered listener returns quietly, and neither onClient nor onError is
            // called.
            return;
        }
        ServiceConnection connection = new ServiceConnection(listener, registration.factory);
        try {
            callback.onClient(connection.connect());
        } catch (TException e) {
            Log2.warn(TAG, "Callback failed: " + listener.description.sid, e);
            // Errors that are not WPTException are reported as -1.
            callback.onError(e instanceof WPTException ? ((WPTException) e).getType() : -1);
        } finally {
            // Closes the connection on success and on failure alike.
            connection.close();
        }
    }
}
