package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

/**
 * Argument struct holding one DescriptionFilter as field 1, of type struct (12); the arguments of
 * getKnownDevices and of getFilteredServices.
 */
@SuppressWarnings("serial")
public final class DescriptionFilterArgs implements Serializable {

  public static final TField filterField = new TField("filter", (byte) 12, (short) 1);

  public DescriptionFilter filter;

  public DescriptionFilterArgs() {
  }

  /**
   * Reads until type 0 (stop). Other ids, and a field 1 with a non-struct type, are skipped, so
   * filter stays null when it is absent.
   */
  public void read(TProtocol iproto) throws TException {
    iproto.readStructBegin();
    do {
      TField field = iproto.readFieldBegin();
      byte type = field.type;
      if (type == (byte) 0) {
        iproto.readStructEnd();
        return;
      }
      switch (field.id) {
        case 1:
          if (type == (byte) 12) {
            this.filter = new DescriptionFilter();
            this.filter.read(iproto);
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

  public DescriptionFilterArgs(final DescriptionFilter filter) {
    this.filter = filter;
  }

}
