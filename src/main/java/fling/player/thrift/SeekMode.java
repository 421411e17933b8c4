/*
 * Integer-coded seek directions, 0 forward and 1 backward, exposed through TEnum's getValue;
 * SeekArgs.read maps codes back to these shared instances.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class SeekMode implements TEnum, Serializable {
  public static final SeekMode forward = new SeekMode(0);
  public static final SeekMode backward = new SeekMode(1);
  
  public final int value;
  
  public SeekMode(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
}
