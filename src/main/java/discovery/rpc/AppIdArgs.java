/*
 * Decodes a call argument struct with a single string field, id 1, into appId. The no-argument
 * constructor plus read() serves the receiving side, and the one-argument constructor sets the
 * value directly.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

@SuppressWarnings("serial")
public final class AppIdArgs implements Serializable {

  /**
   * Field id 1 with Thrift type code 11, the string type; read() matches on this same id and code.
   */
  public static final TField idField = new TField("id", (byte) 11, (short) 1);

  public String appId;

  public AppIdArgs() {
  }

  public void read(TProtocol iproto) throws TException {
    iproto.readStructBegin();
    do {
      TField field = iproto.readFieldBegin();
      byte type = field.type;
      // Type 0 is Thrift's stop marker, so the loop ends only here, closing the struct before
      // returning.
      if (type == (byte) 0) {
        iproto.readStructEnd();
        return;
      }
      switch (field.id) {
        case 1:
          if (type == (byte) 11) {
            this.appId = iproto.readString();
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        default:
          TProtocolUtil.skip(iproto, type);
          break;
      }
      iproto.readFieldEnd();
    } while (true);
  }

  public AppIdArgs(final String appId) {
    this.appId = appId;
  }

}
