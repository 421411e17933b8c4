package core;

import app.cache.transport.ChannelFactory;
import app.cache.transport.ChannelInfo;
import app.cache.transport.TransportFactory;
import core.registry.ListenerRegistry;
import discovery.rpc.Device;
import settings.impl.SettingsMonitor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hub of the library in this process: the local device and app, the channels services are
 * offered on (in order), the factories opening them, optional services by type, the servers and
 * their listener roles, and the settings.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();

    public Device localDevice;
    public String appId;
    public final Map<String, ChannelInfo> channels = Collections.synchronizedMap(new LinkedHashMap<String, ChannelInfo>());
    /**
     * Channels inside this device, by name.
     */
    public final Map<String, TransportFactory> transportFactories = new ConcurrentHashMap<>();
    /**
     * Channels to other devices, by name.
     */
    public final Map<String, ChannelFactory> channelFactories = new ConcurrentHashMap<>();
    public final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    public final ListenerRegistry serviceListeners = new ListenerRegistry();
    public final SettingsMonitor remoteSettings = new SettingsMonitor();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The local device's uuid.
     */
    public String getLocalId() {
        Device device = localDevice;
        return device == null ? null : device.uuid;
    }

    public ChannelFactory getChannelFactory(String channel) {
        return channel == null ? null : channelFactories.get(channel);
    }

    public boolean hasService(Class<?> type) {
        return services.containsKey(type);
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public RemoteSettings getRemoteSettings() {
        return remoteSettings;
    }
}
