package app.cache.transport;

/**
 * A transport that can carry authentication tokens.
 */
public interface AuthenticatedTransport {
    boolean isAuthenticationEnabled();
}
