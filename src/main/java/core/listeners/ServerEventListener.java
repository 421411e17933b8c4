package core.listeners;

/**
 * Marker: a server implementing it is kept in ListenerRegistry.serverEventListeners.
 */
public interface ServerEventListener {
}
