/*
 * Declares the player operations that MediaPlayerClient carries out as blocking Thrift calls, one
 * request and one reply each; status listeners are added and removed through the two callback
 * methods.
 */
package fling.player.thrift;

import discovery.rpc.Listener;

public interface MediaPlayer {

    void addStatusCallback(Listener listener);

    long getDuration();

    MediaInfo getMediaInfo();

    long getPosition();

    PlayerStatus getStatus();

    void pause();

    void play();

    void removeStatusCallback(Listener listener);

    /**
     * positionMilliseconds is sent as the i64 position field of seek_args.
     */
    void seek(SeekMode seekMode, long positionMilliseconds);

    void sendCommand(String command);

    void setMediaSource(String source, String metadataJson, boolean autoPlay, boolean playInBg, String info);

    void stop();
}
