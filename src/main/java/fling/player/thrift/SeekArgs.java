/*
 * Holds a seek request, a direction mode and a position in milliseconds, and decodes it from ids 1
 * and 2. Only the position has a flag, isSet[0]; a missing mode shows up as null.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class SeekArgs implements Serializable {
  public static final TField seekModeField = new TField("seekMode", TType.I32, (short)1);
  public static final TField positionMillisecondsField = new TField("positionMilliseconds", TType.I64, (short)2);
  
  public SeekMode seekMode;
  public long positionMilliseconds;
  public boolean[] isSet = new boolean[1];
  
  public SeekArgs(SeekMode mode, long pos) {
    this.seekMode = mode;
    this.positionMilliseconds = pos;
    // The full constructor marks the position present even when pos is 0.
    isSet[0] = true;
  }

  public SeekArgs() {
  }

  /**
   * Read by the player. The mode maps back to the shared constants; an unknown value leaves it
   * null.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break;
      if (field.id == 1 && field.type == TType.I32) {
        int value = iprot.readI32();
        // 0 becomes forward and 1 becomes backward, the shared SeekMode instances, so comparing
        // identity against those constants works.
        this.seekMode = value == 0 ? SeekMode.forward : value == 1 ? SeekMode.backward : null;
      } else if (field.id == 2 && field.type == TType.I64) {
        this.positionMilliseconds = iprot.readI64();
        isSet[0] = true;
      } else {
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }
}
