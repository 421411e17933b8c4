/*
 * Decodes an argument struct whose only field, id 1, is a listener struct, and keeps the decoded
 * listener in callback. The static descriptor gives the name, type and id that field uses on the
 * wire.
 */
package fling.player.thrift;

import discovery.rpc.Listener;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class CallbackArgs implements Serializable {
  public static final TField callbackField = new TField("cb", TType.STRUCT, (short)1);
  public Listener callback;
  
  public CallbackArgs(Listener cb) {
    this.callback = cb;
  }

  /**
   * Read by the player for addStatusCallback and removeStatusCallback alike: both send the
   * listener as field 1.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == TType.STOP)
        break;
      if (field.id == 1 && field.type == TType.STRUCT) {
        // A fresh Listener is made for each occurrence and reads the nested struct from the same
        // protocol, so a repeated field 1 replaces the earlier one.
        this.callback = new Listener();
        this.callback.read(iprot);
      } else {
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }
}
