/*
 * Integer-coded player states 0 to 7, sent as an i32. PlayerStatus.read maps codes back to these
 * shared instances and turns any other code into null. With no equals override, instances compare
 * by identity.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class PlayerState implements TEnum, Serializable {
  public static final PlayerState idle = new PlayerState(0);
  public static final PlayerState preparing = new PlayerState(1);
  public static final PlayerState prepared = new PlayerState(2);
  public static final PlayerState started = new PlayerState(3);
  public static final PlayerState paused = new PlayerState(4);
  public static final PlayerState stopped = new PlayerState(5);
  public static final PlayerState completed = new PlayerState(6);
  public static final PlayerState error = new PlayerState(7);
  public final int value;
  
  public PlayerState(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
}
