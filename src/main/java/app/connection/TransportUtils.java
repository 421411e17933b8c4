package app.connection;

import app.cache.transport.HttpResponseHeaderProtocol;
import app.cache.transport.TransportProvider;
import core.ServiceManager;
import app.common.text.StringUtils;
import discovery.rpc.AccessLevel;
import discovery.rpc.Description;
import discovery.rpc.DescriptionFilter;
import discovery.rpc.Device;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.EncryptionType;
import discovery.rpc.ExplorerServiceClient;
import discovery.rpc.Listener;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Helpers shared by the transports and connections: the local device, the registrar, protocols
 * by name and the security flags of a service.
 */
public final class TransportUtils {
    /**
     * The registrar's sid; it is served on the cache channel of each process.
     */
    public static final String REGISTRAR_SID = "registrar";
    /**
     * The sid of the service other devices read this device's services from (RemoteServiceApi).
     */
    public static final String DEVICE_SERVICES_SID = "devices";
    /**
     * Start of the sids the registrar generates for callbacks.
     */
    public static final String CALLBACK_PREFIX = "wlink_cb_";
    /**
     * Properties of devices that their struct does not carry, by device uuid.
     */
    public static final Map<String, Map<String, String>> deviceProperties = new ConcurrentHashMap<>();

    private TransportUtils() {
    }

    public static Description createRegistrarDescription() {
        return new Description(REGISTRAR_SID, null, 0, 0, 0, (short) 0);
    }

    /**
     * Connection to the local registrar; connect() hands out its client.
     */
    @SuppressWarnings("unchecked")
    public static ServiceConnection<DeviceServiceIface, ExplorerServiceClient> createRegistrar() {
        return new ServiceConnection<DeviceServiceIface, ExplorerServiceClient>(createRegistrarDescription(),
                new ExplorerServiceClient.ClientFactory());
    }

    /**
     * A copy of the local device, with its routes or without.
     */
    public static Device getLocalDevice(boolean withRoutes) {
        Device local = ServiceManager.getInstance().localDevice;
        if (local == null) {
            return null;
        }
        Device device = new Device(local);
        if (!withRoutes) {
            device.routes = null;
        }
        return device;
    }

    public static boolean isLocalDevice(Device device) {
        String localId = ServiceManager.getInstance().getLocalId();
        return device != null && localId != null && localId.equals(device.uuid);
    }

    /**
     * True for a service this device serves on one of its own channels.
     */
    public static boolean isLocalDescription(Description description) {
        return description != null
                && TransportProvider.Holder.instance.openTransport(description, null, 0, null) != null;
    }

    public static void setDeviceProperty(Device device, String key, String value) {
        if (device.uuid != null && value != null) {
            Map<String, String> properties = deviceProperties.get(device.uuid);
            if (properties == null) {
                properties = new ConcurrentHashMap<>();
                deviceProperties.put(device.uuid, properties);
            }
            properties.put(key, value);
        }
    }

    /**
     * The device type string set for the device, sent along when connecting.
     */
    public static String getDeviceType(Device device) {
        Map<String, String> properties = device == null || device.uuid == null ? null : deviceProperties.get(device.uuid);
        return properties == null ? null : properties.get("dev.amazon.device.type");
    }

    public static String describeDevice(Device device) {
        return device == null ? "local" : device.uuid + " (" + device.name + ")";
    }

    public static String getDeviceName(Device device) {
        return device == null ? null : device.name;
    }

    public static TProtocol getResponseWriter(TTransport transport) {
        return new HttpResponseHeaderProtocol(transport);
    }

    /**
     * "bp" binary, "cp" compact; null for any other name.
     */
    public static TProtocol createProtocol(String name, TTransport transport) {
        if ("bp".equals(name)) {
            return new TBinaryProtocol(transport);
        }
        if ("cp".equals(name)) {
            return new TCompactProtocol(transport);
        }
        return null;
    }

    public static boolean isSupportedProtocol(String name) {
        return "bp".equals(name) || "cp".equals(name);
    }

    /**
     * The service must not be reached over a plain connection from another device.
     */
    public static boolean requiresEncryption(int security) {
        return (security & EncryptionType.EXTERNAL_ENCRYPTION.value) != 0;
    }

    /**
     * Connections from other devices to the service go through a secure transport or tokens.
     */
    public static boolean isSecurityEnabled(int security) {
        return (security & (EncryptionType.EXTERNAL_ENCRYPTION.value | EncryptionType.AUTHENTICATED.value)) != 0;
    }

    public static String getLocalDeviceId() {
        return ServiceManager.getInstance().getLocalId();
    }

    /**
     * The known device with uuid, from the registrar; null when it has none.
     */
    public static Device findDevice(String uuid) {
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar = createRegistrar();
        try {
            return registrar.connect().getDevice(uuid);
        } catch (TException e) {
            return null;
        } finally {
            registrar.close();
        }
    }

    /**
     * The service matching filter (sid on device), from the registrar; null when it has none.
     */
    public static Description findDescription(DescriptionFilter filter) {
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> registrar = createRegistrar();
        try {
            List<Description> found = registrar.connect().getFilteredServices(filter);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (TException e) {
            return null;
        } finally {
            registrar.close();
        }
    }

    /**
     * True for a sid the registrar generated for a callback.
     */
    public static boolean isCallbackSid(String sid) {
        return sid != null && sid.startsWith(CALLBACK_PREFIX);
    }

    public static boolean isCallback(Description description) {
        return description != null && isCallbackSid(description.sid);
    }

    /**
     * Whether the services of device are seen from this device (true) or from another one.
     */
    public static boolean isSeenFromThisDevice(Device device) {
        return device == null || isLocalDevice(device);
    }

    /**
     * A local-only service is reachable only from its own device.
     */
    public static boolean isAccessible(Description service, boolean fromSameDevice) {
        return fromSameDevice || !StringUtils.hasFlag(service.accessLevel, AccessLevel.LOCAL_ONLY);
    }

    /**
     * The service is reached inside this device over an encrypted channel.
     */
    public static boolean usesSecureChannel(int security) {
        return (security & EncryptionType.INTERNAL_ENCRYPTION.value) != 0;
    }

    public static boolean usesAuth(int security) {
        return (security & EncryptionType.AUTHENTICATED.value) != 0;
    }

    public static String ensureAppData(String appData, String owner) {
        return appData == null ? owner : appData;
    }

    public static String generateInstanceId() {
        return UUID.randomUUID().toString();
    }

    public static String describeListener(Listener listener) {
        return listener == null ? "null" : describeDevice(listener.device) + "/"
                + (listener.description == null ? null : listener.description.sid) + "/" + listener.channel;
    }

    public static String describeRoutes(Device device) {
        return device == null || device.routes == null ? "[]" : device.routes.keySet().toString();
    }
}
