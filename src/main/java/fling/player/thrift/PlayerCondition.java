/*
 * Integer-coded playback conditions 0 to 5. PlayerStatus.read maps each code back to these shared
 * constants and any other code to null, and write sends getValue.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TEnum;

public class PlayerCondition implements TEnum, Serializable {
  public static final PlayerCondition unknown = new PlayerCondition(0);
  public static final PlayerCondition stopped = new PlayerCondition(1);
  public static final PlayerCondition paused = new PlayerCondition(2);
  public static final PlayerCondition playing = new PlayerCondition(3);
  public static final PlayerCondition buffering = new PlayerCondition(4);
  public static final PlayerCondition ended = new PlayerCondition(5);
  public final int value;
  
  public PlayerCondition(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return this.value;
  }
}
