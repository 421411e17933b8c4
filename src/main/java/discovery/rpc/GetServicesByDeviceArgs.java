package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

/**
 * Arguments of getServicesByDevice: one Device as field 1, of type struct (12).
 */
@SuppressWarnings("serial")
public final class GetServicesByDeviceArgs implements Serializable {

  public static final TField deviceField = new TField("device", (byte) 12, (short) 1);

  public Device device;

  public GetServicesByDeviceArgs() {
  }

  /**
   * Reads until type 0 (stop). Other ids, and a field 1 with a non-struct type, are skipped, so
   * device stays null when it is absent.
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
            this.device = new Device();
            this.device.read(iproto);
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

  public GetServicesByDeviceArgs(final Device device) {
    this.device = device;
  }

}
