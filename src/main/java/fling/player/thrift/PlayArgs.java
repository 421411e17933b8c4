/*
 * Holds the arguments for a play request (source, JSON metadata, two flags and an info string) and
 * decodes them from a Thrift protocol by ids 1 to 5. The two boolean flags can't be null, so isSet
 * records which of them carry a value: index 0 for autoPlay and index 1 for playInBg.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class PlayArgs implements Serializable {
  public static final TField sourceField = new TField("source", TType.STRING, (short)1);
  public static final TField metadataJsonField = new TField("metadataJson", TType.STRING, (short)2);
  public static final TField autoPlayField = new TField("autoPlay", TType.BOOL, (short)3);
  public static final TField playInBgField = new TField("playInBg", TType.BOOL, (short)4);
  public static final TField infoField = new TField("info", TType.STRING, (short)5);
  public String source;
  public String metadataJson;
  public boolean autoPlay;
  public boolean playInBg;
  public String info;
  /**
   * Sized 2 because only the two primitive fields need a presence flag; the strings use null
   * instead.
   */
  public boolean[] isSet = new boolean[2];
  
  public PlayArgs(String source, String metadataJson, boolean autoPlay, boolean playInBg, String info) {
    this.source = source;
    this.metadataJson = metadataJson;
    this.autoPlay = autoPlay;
    // The full constructor marks both flags set, so false values passed here count as given,
    // unlike a default instance whose flags are false and unset.
    isSet[0] = true;
    this.playInBg = playInBg;
    isSet[1] = true;
    this.info = info;
  }

  /**
   * Leaves every string null and both flags clear, ready for read to fill.
   */
  public PlayArgs() {
  }

  /**
   * Read by the player. A flag is marked set only when its field arrives as a bool; unknown ids
   * and mismatched types are skipped.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break;
      if (field.id == 1 && field.type == TType.STRING) {
        this.source = iprot.readString();
      } else if (field.id == 2 && field.type == TType.STRING) {
        this.metadataJson = iprot.readString();
      } else if (field.id == 3 && field.type == TType.BOOL) {
        this.autoPlay = iprot.readBool();
        isSet[0] = true;
      } else if (field.id == 4 && field.type == TType.BOOL) {
        this.playInBg = iprot.readBool();
        isSet[1] = true;
      } else if (field.id == 5 && field.type == TType.STRING) {
        this.info = iprot.readString();
      } else {
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }
}
