package fling.controller.api;

import fling.player.thrift.PlayerStatus;

/**
 * Receives the status a player reports, with its playback position.
 */
public interface StatusListener {
    void onStatusChange(PlayerStatus status, long position);
}
