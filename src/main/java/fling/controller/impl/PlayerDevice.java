package fling.controller.impl;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import fling.controller.api.StatusListener;
import fling.player.thrift.PlayerStatus;

/**
 * A player the controller talks to, with the listeners told of its status changes.
 */
public class PlayerDevice {
    public final Set<StatusListener> statusListeners = new CopyOnWriteArraySet<StatusListener>();

    /**
     * The status as listeners receive it: the player's own status, null when it sent none.
     */
    public PlayerStatus convertStatus(PlayerStatus status) {
        return status;
    }
}
