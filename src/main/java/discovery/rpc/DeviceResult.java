/*
 * Encodes the reply of a device lookup as a struct with one optional Device in field 0.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

import app.util.thrift.helpers.ThriftArgsWriter;

@SuppressWarnings("serial")
public final class DeviceResult implements Serializable {

  /**
   * Field id 0 is Thrift's slot for a call's return value, here a struct (type 12).
   */
  public static final TField successField = new TField("success", (byte) 12, (short) 0);

  public Device success;

  /**
   * A null success leaves out the field, so the reader sees no result.
   */
  public void write(TProtocol oprot) throws TException {
    // The struct name given here is passed to ThriftArgsWriter.
    ThriftArgsWriter.writeStructBegin("getDevice_result", oprot);
    if (this.success != null) {
      oprot.writeFieldBegin(successField);
      this.success.write(oprot);
      oprot.writeFieldEnd();
    }
    // The stop marker is written even when success is null, so the reply is then an empty struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
