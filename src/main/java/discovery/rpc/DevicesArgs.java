/*
 * Decodes a call argument struct whose field 1 is a list of Device structs, stored in devices. The
 * list header gives the element count, and each element is read as a new Device in order. Fields
 * with other ids or types are skipped until the stop marker.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

@SuppressWarnings("serial")
public final class DevicesArgs implements Serializable {

  /**
   * Type code 15 is Thrift's list type.
   */
  public static final TField devicesField = new TField("devices", (byte) 15, (short) 1);

  public List<Device> devices;

  public DevicesArgs() {
  }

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
          if (type == (byte) 15) {
            // The header's size drives both the ArrayList capacity and the loop count. For
            // example, a size of 3 yields three Device objects read one after another.
            TList list0 = iproto.readListBegin();
            this.devices = new ArrayList<Device>(list0.size);
            for (int i0 = 0; i0 < list0.size; i0++) {
              Device elem0;
              elem0 = new Device();
              // Each element is decoded by Device.read from the same protocol, so the elements
              // must arrive in sequence.
              elem0.read(iproto);
              this.devices.add(elem0);
            }
            // The list is closed only after all size elements are consumed.
            iproto.readListEnd();
          } else {
            // A non-list field 1 is skipped, leaving devices null, not an empty list.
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

  public DevicesArgs(final List<Device> devices) {
    this.devices = devices;
  }

}
