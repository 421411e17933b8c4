/*
 * Holds the reply to getMediaInfo, either a MediaInfo struct or a SimplePlayerException, and
 * writes it as a getMediaInfo_result struct; MediaPlayerClient fills the same two fields when it
 * parses a reply.
 */
package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;

public final class GetMediaInfoResult implements Serializable {
    public SimplePlayerException error;
    public MediaInfo mediaInfo;

    /**
     * Field 0 carries the return value and field 1 the exception; type 12 marks both as structs,
     * matching the id and type checks the client makes on read.
     */
    private static final TField SUCCESS_FIELD = new TField("success", (byte) 12, (short) 0);
    private static final TField ERROR_FIELD = new TField("ue", (byte) 12, (short) 1);

    /**
     * Written by the player: the return value when there is one, else the error when set.
     */
    public void write(TProtocol oprot) throws TException {
        oprot.writeStructBegin(new TStruct("getMediaInfo_result"));
        if (this.mediaInfo != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD);
            this.mediaInfo.write(oprot);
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
