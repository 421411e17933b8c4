package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

/**
 * Decoded play reply. Its only field, id 1, carries a player exception.
 */
public final class PlayResult implements Serializable {
    public SimplePlayerException error;

    static {
        new TField("ue", (byte) 12, (short) 1);
    }
}
