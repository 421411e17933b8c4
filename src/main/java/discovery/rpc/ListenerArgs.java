/*
 * Decodes a call argument struct whose field 1 is a nested Listener, stored in listener. The loop
 * checks each field's id and type code and skips anything that does not match. It runs until the
 * stop marker, and listener stays null if no struct field 1 arrives.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

@SuppressWarnings("serial")
public final class ListenerArgs implements Serializable {

  /**
   * Field 1 with type code 12, Thrift's struct type.
   */
  public static final TField listenerField = new TField("listener", (byte) 12, (short) 1);

  public Listener listener;

  public ListenerArgs() {
  }

  public void read(TProtocol iproto) throws TException {
    iproto.readStructBegin();
    do {
      TField field = iproto.readFieldBegin();
      byte type = field.type;
      // Type 0 is the stop marker; readStructEnd closes the struct before the method returns.
      if (type == (byte) 0) {
        iproto.readStructEnd();
        return;
      }
      switch (field.id) {
        case 1:
          if (type == (byte) 12) {
            this.listener = new Listener();
            // A new Listener decodes itself from the same protocol; if field 1 repeats, the last
            // one wins.
            this.listener.read(iproto);
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        default:
          // Unrecognised field ids are skipped instead of failing the read.
          TProtocolUtil.skip(iproto, type);
          break;
      }
      iproto.readFieldEnd();
    } while (true);
  }

  public ListenerArgs(final Listener listener) {
    this.listener = listener;
  }

}
