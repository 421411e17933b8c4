package app.cache.transport;

/**
 * Called with source, destination, channel and session id, and returns an int.
 */
public interface Resolver {
    int resolve(String source, String destination, String chan, String sessionId);
}
