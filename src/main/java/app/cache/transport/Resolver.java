package app.cache.transport;

/**
 * Called with the service id and the caller's device uuid, name and type, and returns the HTTP
 * status to answer with (200 accepts).
 */
public interface Resolver {
    int resolve(String serviceId, String deviceUuid, String deviceName, String deviceType);
}
