/*
 * Holds a single string command, sent as field 1, and decodes it from a Thrift protocol. The
 * no-argument constructor leaves command null so that read can fill it.
 */
package fling.player.thrift;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class CommandArgs implements Serializable {
  public static final TField commandField = new TField("command", TType.STRING, (short)1);
  public String command;
  
  public CommandArgs(String command) {
    this.command = command;
  }

  public CommandArgs() {
  }

  /**
   * Read by the player; an unknown id, or field 1 of another type, is skipped.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break;
      if (field.id == 1 && field.type == TType.STRING) {
        // If field 1 appears more than once, the last value read wins; if it never appears,
        // command keeps whatever it held before read.
        this.command = iprot.readString();
      } else {
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }
}
