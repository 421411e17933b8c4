package core;

/**
 * Settings that can change while the library runs; listeners hear of changes by scope and key.
 */
public interface RemoteSettings {
    enum Scope {
        AppLocal
    }

    interface Listener {
        void onSettingsChange(Scope scope, String key, String value);

        void onSettingsQuery(Scope scope, String key, String value);
    }
}
