/*
 * Encodes a reply whose field 0 is a list of strings. When success is non-null, a list header with
 * the element count is followed by each string in iteration order; when it is null, only the stop
 * marker is written.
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
public final class GetAvailableExplorersResult implements Serializable {

  /**
   * Field id 0, type 15 (list), carries the returned explorer ids.
   */
  public static final TField successField = new TField("success", (byte) 15, (short) 0);

  public List<String> success;

  public void write(TProtocol oprot) throws TException {
    ThriftArgsWriter.writeStructBegin("getAvailableExplorers_result", oprot);
    // A null list leaves out the field, while an empty list writes a header with count 0.
    if (this.success != null) {
      oprot.writeFieldBegin(GetAvailableExplorersResult.successField);
      // The element type 11 (string) and count are fixed in the header before any element is
      // written.
      oprot.writeListBegin(new TList((byte) 11, this.success.size()));
      Iterator<String> iter0 = this.success.iterator();
      while (iter0.hasNext()) {
        final String elem0 = iter0.next();
        oprot.writeString(elem0);
      }
      oprot.writeListEnd();
      oprot.writeFieldEnd();
    }
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

}
