/*
 * Decodes a call argument struct with one string field, id 1, into sid, skipping any field whose
 * id or type code does not match until the stop marker.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

@SuppressWarnings("serial")
public final class SidArgs implements Serializable {

  /**
   * Type code 11 is Thrift's string type.
   */
  public static final TField sidField = new TField("sid", (byte) 11, (short) 1);

  public String sid;

  public SidArgs() {
  }

  public void read(TProtocol iproto) throws TException {
    iproto.readStructBegin();
    do {
      TField field = iproto.readFieldBegin();
      byte type = field.type;
      // The stop marker ends the loop; if no string field 1 was seen, sid stays null.
      if (type == (byte) 0) {
        iproto.readStructEnd();
        return;
      }
      switch (field.id) {
        case 1:
          if (type == (byte) 11) {
            // A repeated field 1 overwrites the earlier value.
            this.sid = iproto.readString();
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        default:
          // Any other field id is skipped whole, whatever its type.
          TProtocolUtil.skip(iproto, type);
          break;
      }
      iproto.readFieldEnd();
    } while (true);
  }

  public SidArgs(final String sid) {
    this.sid = sid;
  }

}
