package core.listeners;

/**
 * Marker: a server implementing it is kept in ListenerRegistry.restartListeners.
 */
public interface RestartListener {
}
