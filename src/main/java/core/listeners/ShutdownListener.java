package core.listeners;

/**
 * Marker: a server implementing it is kept in ListenerRegistry.shutdownListeners.
 */
public interface ShutdownListener {
}
