package fling.player.thrift;

import discovery.rpc.Listener;

/**
 * Player operations. MediaPlayerClient implements each as one blocking remote call, rethrowing
 * checked failures undeclared.
 */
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
     * j is sent as the i64 position field of seek_args.
     */
    void seek(SeekMode seekMode, long j);

    void sendCommand(String str);

    void setMediaSource(String str, String str2, boolean z, boolean z2, String str3);

    void stop();
}
