/*
 * Reads a call argument struct whose only field, id 1, is a nested Description stored in
 * dataExporter. The loop dispatches on field id, checks the type code, and skips anything
 * unexpected until the stop marker. If field 1 is absent or has the wrong type, dataExporter stays
 * null.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

@SuppressWarnings("serial")
public final class DeregisterDataExporterArgs implements Serializable {

  /**
   * Type code 12 is Thrift's struct type; read() accepts field 1 only with this code.
   */
  public static final TField dataExporterField = new TField("dataExporter", (byte) 12, (short) 1);

  public Description dataExporter;

  public DeregisterDataExporterArgs() {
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
          if (type == (byte) 12) {
            // A new Description is built for each occurrence and filled by its own read(), so if
            // field 1 repeats, the last one is kept.
            this.dataExporter = new Description();
            this.dataExporter.read(iproto);
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        default:
          // Unknown field ids are skipped rather than rejected, so extra fields from a sender do
          // not break decoding.
          TProtocolUtil.skip(iproto, type);
          break;
      }
      iproto.readFieldEnd();
    } while (true);
  }

  public DeregisterDataExporterArgs(final Description dataExporter) {
    this.dataExporter = dataExporter;
  }

}
