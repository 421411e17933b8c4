// Stand-in for Connect SDK's DiscoveryManager: runs its SSDP provider and tells its listeners of each new device.
package com.connectsdk.discovery;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One per process. Devices are kept by IP address in allDevices; a device whose address is
 * already there is not reported again.
 */
public class DiscoveryManager {

    private static DiscoveryManager instance;

    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DiscoveryProvider> discoveryProviders = Collections.singletonList(new DiscoveryProvider(this));
    private final Map<String, ConnectableDevice> allDevices = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the instance on the first call, unlike Connect SDK's own getInstance, which throws
     * an Error unless DiscoveryManager.init(Context) has run first.
     */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.start();
        }
    }

    public void stop() {
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.stop();
        }
    }

    public List<DiscoveryProvider> getDiscoveryProviders() {
        return discoveryProviders;
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return allDevices;
    }

    void onDeviceFound(ConnectableDevice device) {
        if (allDevices.putIfAbsent(device.getIpAddress(), device) != null) {
            return;
        }
        mainHandler.post(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDeviceAdded(this, device);
            }
        });
    }

    void onDiscoveryFailed(ServiceCommandError error) {
        mainHandler.post(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDiscoveryFailed(this, error);
            }
        });
    }
}
