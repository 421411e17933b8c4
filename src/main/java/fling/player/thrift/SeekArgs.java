package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

public final class SeekArgs implements Serializable {
  public static final TField seekModeField = new TField("seekMode", TType.I32, (short)1);
  public static final TField positionMillisecondsField = new TField("positionMilliseconds", TType.I64, (short)2);
  
  public SeekMode seekMode;
  public long positionMilliseconds;
  /**
   * isSet[0] marks positionMilliseconds as set, because a primitive long has no null to mean
   * absent.
   */
  public boolean[] isSet = new boolean[1];
  
  public SeekArgs(SeekMode mode, long pos) {
    this.seekMode = mode;
    this.positionMilliseconds = pos;
    isSet[0] = true;
  }
}
