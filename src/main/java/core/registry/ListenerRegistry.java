/*
 * Holds seven public lists: the running servers, plus one list per listener role. Each list is a
 * CopyOnWriteArrayList, so iteration sees a snapshot and adding or removing during another
 * thread's iteration throws no ConcurrentModificationException. Each write copies the backing
 * array. The class adds or removes nothing itself.
 */
package core.registry;

import core.listeners.ConnectionListener;
import core.listeners.LifecycleListener;
import core.listeners.RestartListener;
import core.listeners.ServerEventListener;
import core.listeners.ShutdownListener;
import core.listeners.StateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.server.TServer;

/**
 * The servers running in this process and the listener roles they take on.
 */
public class ListenerRegistry {
    public final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    public final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    public final List<ShutdownListener> shutdownListeners = new CopyOnWriteArrayList<>();
    public final List<RestartListener> restartListeners = new CopyOnWriteArrayList<>();
    public final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    /**
     * ServiceManager.stop removes its system server from this list.
     */
    public final List<TServer> servers = new CopyOnWriteArrayList<>();
    public final List<ServerEventListener> serverEventListeners = new CopyOnWriteArrayList<>();
}
