/*
 * Writes a list of Device structs as field 0 of a reply struct. When devices is null, it writes an
 * empty struct that holds only the STOP marker.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public final class GetDevicesAndAllExplorerRoutesResult implements Serializable {

  private static final TStruct STRUCT_DESC = new TStruct("getDevicesAndAllExplorerRoutes_result");

  public static final TField SUCCESS_FIELD_DESC = new TField("success", TType.LIST, (short) 0);

  public List<Device> devices;

  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);

    if (this.devices != null) {
      oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
      // The list header records the element type and the size taken before the loop, so the loop
      // must write exactly that many Device structs.
      oprot.writeListBegin(new TList(TType.STRUCT, this.devices.size()));
      for (Device _item : this.devices) {
        _item.write(oprot);
      }
      oprot.writeListEnd();
      oprot.writeFieldEnd();
    }

    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
