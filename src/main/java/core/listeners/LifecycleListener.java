package core.listeners;

/**
 * Marker: a server implementing it is kept in ListenerRegistry.lifecycleListeners.
 */
public interface LifecycleListener {
}
