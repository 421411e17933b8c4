/*
 * Integer-coded load states 0 to 2, exposed through TEnum's getValue; the public constructor also
 * accepts codes outside those constants.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class LoadState implements TEnum, Serializable {
  public static final LoadState idle = new LoadState(0);
  public static final LoadState loading = new LoadState(1);
  public static final LoadState loaded = new LoadState(2);
  public final int value;
  
  public LoadState(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
}
