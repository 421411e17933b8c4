package core.listeners;

/**
 * Marker: a server implementing it is kept in ListenerRegistry.stateListeners.
 */
public interface StateListener {
}
