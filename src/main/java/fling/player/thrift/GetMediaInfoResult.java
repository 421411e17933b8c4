package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

/**
 * Decoded getMediaInfo reply: field 0 is the media info, field 1 the player exception.
 */
public final class GetMediaInfoResult implements Serializable {
    public SimplePlayerException error;
    public MediaInfo mediaInfo;

    static {
        new TField("success", (byte) 12, (short) 0);
        new TField("ue", (byte) 12, (short) 1);
    }
}
