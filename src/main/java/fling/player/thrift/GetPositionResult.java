package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

/**
 * Decoded getPosition reply. positionSet[0] records that field 0 arrived, because 0 is a valid
 * position.
 */
public final class GetPositionResult implements Serializable {
    public SimplePlayerException error;
    public long position;
    public boolean[] positionSet = new boolean[1];

    static {
        new TField("success", (byte) 10, (short) 0);
        new TField("ue", (byte) 12, (short) 1);
    }
}
