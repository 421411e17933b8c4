/*
 * Encodes the reply of a call as a struct whose field 0 holds a list of DeviceServiceList structs.
 * The field is written only when success is non-null, and the stop marker ends the struct in every
 * case.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;

import app.util.thrift.helpers.ThriftArgsWriter;

@SuppressWarnings("serial")
public final class GetAllServicesResult implements Serializable {

  /**
   * Field id 0 is the return-value slot, typed 15 (list).
   */
  public static final TField successField = new TField("success", (byte) 15, (short) 0);

  public List<DeviceServiceList> success;

  public void write(TProtocol oprot) throws TException {
    ThriftArgsWriter.writeStructBegin("getAllServices_result", oprot);
    // A null list omits the field, but an empty list is still written, with a count of 0.
    if (this.success != null) {
      oprot.writeFieldBegin(GetAllServicesResult.successField);
      // The header declares the element type 12 (struct) and a count from size(). For example, two
      // entries give a count of 2 followed by two DeviceServiceList structs.
      oprot.writeListBegin(new TList((byte) 12, this.success.size()));
      Iterator<DeviceServiceList> iter0 = this.success.iterator();
      while (iter0.hasNext()) {
        final DeviceServiceList elem0 = iter0.next();
        // Each element encodes itself through its own write() in iteration order.
        elem0.write(oprot);
      }
      oprot.writeListEnd();
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
