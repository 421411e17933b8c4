/*
 * Holds the reply to getPosition, either an i64 position in field 0 or a SimplePlayerException in
 * field 1, and writes it as a getPosition_result struct.
 */
package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;

public final class GetPositionResult implements Serializable {
    public SimplePlayerException error;
    public long position;
    /**
     * Needed because a position of 0 cannot signal absence; MediaPlayerClient sets slot 0 on
     * reading field 0, and write emits the position whenever it is true, even if error is also
     * set.
     */
    public boolean[] positionSet = new boolean[1];

    private static final TField SUCCESS_FIELD = new TField("success", (byte) 10, (short) 0);
    private static final TField ERROR_FIELD = new TField("ue", (byte) 12, (short) 1);

    /**
     * Written by the player: the return value when there is one, else the error when set.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getPosition_result"));
        if (this.positionSet[0]) {
            oprot.writeFieldBegin(SUCCESS_FIELD);
            oprot.writeI64(this.position);
            oprot.writeFieldEnd();
        } else if (this.error != null) {
            oprot.writeFieldBegin(ERROR_FIELD);
            this.error.write(oprot);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }
}
