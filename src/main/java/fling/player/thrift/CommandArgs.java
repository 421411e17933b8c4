package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

/**
 * Argument struct whose only field, id 1, carries the command as a string.
 */
public final class CommandArgs implements Serializable {
  public static final TField commandField = new TField("command", TType.STRING, (short)1);
  public String command;
  
  public CommandArgs(String command) {
    this.command = command;
  }
}
