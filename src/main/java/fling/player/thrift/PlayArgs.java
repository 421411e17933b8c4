package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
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
   * isSet[0] flags autoPlay and isSet[1] flags playInBg. Primitive booleans cannot be null, so
   * their presence is tracked here.
   */
  public boolean[] isSet = new boolean[2];
  
  /**
   * The constructor marks both flags set. The three string fields count as absent only when null.
   */
  public PlayArgs(String source, String metadataJson, boolean autoPlay, boolean playInBg, String info) {
    this.source = source;
    this.metadataJson = metadataJson;
    this.autoPlay = autoPlay;
    isSet[0] = true;
    this.playInBg = playInBg;
    isSet[1] = true;
    this.info = info;
  }
}
