package settings.impl;

import core.RemoteSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the current setting values and the subscriptions to them. A subscriber is answered once
 * through onSettingsQuery when it subscribes.
 */
public class SettingsMonitor implements RemoteSettings {
    public final String logPrefix = "[Settings] ";
    /**
     * Lock this set while changing or walking it.
     */
    public final Set<SettingsSubscription> listeners = new HashSet<>();
    public final Map<String, String> values = new ConcurrentHashMap<>();

    public class SettingsSubscription {
        public final Scope scope;
        public final String key;
        public final Listener listener;

        public SettingsSubscription(Scope scope, String key, Listener listener) {
            this.scope = scope;
            this.key = key;
            this.listener = listener;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SettingsSubscription)) {
                return false;
            }
            SettingsSubscription other = (SettingsSubscription) o;
            return scope == other.scope && Objects.equals(key, other.key) && listener == other.listener;
        }

        @Override
        public int hashCode() {
            return Objects.hash(scope, key, System.identityHashCode(listener));
        }
    }

    /**
     * The answer is the current value, or defaultValue while none is set.
     */
    public void addListener(Scope scope, String key, String defaultValue, Listener listener) {
        synchronized (listeners) {
            listeners.add(new SettingsSubscription(scope, key, listener));
        }
        String value = values.get(key);
        listener.onSettingsQuery(scope, key, value == null ? defaultValue : value);
    }
}
