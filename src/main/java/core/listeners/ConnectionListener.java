package core.listeners;

/**
 * Marker: a server implementing it is kept in ListenerRegistry.connectionListeners.
 */
public interface ConnectionListener {
}
