/*
 * Holds the outcome of pause, which returns nothing, so its only field is a SimplePlayerException
 * in struct field 1.
 */
package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

public final class PauseResult implements Serializable {
    public SimplePlayerException error;

    private static final TField ERROR_FIELD = new TField("ue", (byte) 12, (short) 1);

    public void write(TProtocol oprot) throws TException {
        // The struct name and field descriptor are passed in, and writeResult decides how a null
        // error is written.
        SimplePlayerException.writeResult("pause_result", ERROR_FIELD, this.error, oprot);
    }
}
