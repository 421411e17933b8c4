/*
 * Encodes a call's string reply in field 0, leaving the field out when there is no value.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

import app.util.thrift.helpers.ThriftArgsWriter;

@SuppressWarnings("serial")
public final class GetAppIdResult implements Serializable {

  /**
   * Type code 11 is Thrift's string type; id 0 is the return-value slot.
   */
  public static final TField successField = new TField("success", (byte) 11, (short) 0);

  public String success;

  public void write(TProtocol oprot) throws TException {
    ThriftArgsWriter.writeStructBegin("getAppId_result", oprot);
    // Only null omits the field; an empty string is still written as a present value.
    if (this.success != null) {
      oprot.writeFieldBegin(GetAppIdResult.successField);
      oprot.writeString(this.success);
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
