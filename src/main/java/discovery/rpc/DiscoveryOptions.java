/*
 * Decodes a struct of three optional fields: a boolean, an int timeout and a list of explorer id
 * strings. The two primitive fields cannot show absence through their values, so read() and the
 * full constructor mark them in issetBits. An absent list shows up instead as a null explorerIds.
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
public final class DiscoveryOptions implements Serializable {

  /**
   * Field 1 uses type code 2 (bool), field 2 uses 8 (32-bit int), and field 3 uses 15 (list).
   */
  public static final TField isDiscoverableField = new TField("isDiscoverable", (byte) 2, (short) 1);
  public static final TField timeoutField = new TField("timeout", (byte) 8, (short) 2);
  public static final TField explorerIdsField = new TField("explorerIds", (byte) 15, (short) 3);

  /**
   * Stays false when field 1 is absent; check issetBits[0] to tell that case from a sent false.
   */
  public boolean isDiscoverable;

  /**
   * Stays 0 when field 2 is absent. For example, a sent timeout of 0 sets issetBits[1], while a
   * missing field 2 leaves it false with timeout still 0.
   */
  public int timeout;

  /**
   * Null when field 3 is absent or not a list.
   */
  public List<String> explorerIds;

  // Index 0 records isDiscoverable, index 1 records timeout as set.
  public boolean[] issetBits = new boolean[2];

  public DiscoveryOptions() {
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
          if (type == (byte) 2) {
            this.isDiscoverable = iproto.readBool();
            // Marked only after a correctly typed read, so a field 1 of the wrong type is skipped
            // and counts as unset.
            issetBits[0] = true;
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        case 2:
          if (type == (byte) 8) {
            this.timeout = iproto.readI32();
            issetBits[1] = true;
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        case 3:
          if (type == (byte) 15) {
            TList list0 = iproto.readListBegin();
            // A new list is built from the header size; each element is read as a string in order.
            this.explorerIds = new ArrayList<String>(list0.size);
            for (int i0 = 0; i0 < list0.size; i0++) {
              String elem0;
              elem0 = iproto.readString();
              this.explorerIds.add(elem0);
            }
            iproto.readListEnd();
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        default:
          // Unknown field ids are skipped, so they do not stop decoding.
          TProtocolUtil.skip(iproto, type);
          break;
      }
      iproto.readFieldEnd();
    } while (true);
  }

  public DiscoveryOptions(final boolean isDiscoverable, final int timeout, final List<String> explorerIds) {
    this.issetBits = new boolean[2];
    this.isDiscoverable = isDiscoverable;
    // The constructor marks both primitives as set whatever their values, including false and 0.
    issetBits[0] = true;
    this.timeout = timeout;
    issetBits[1] = true;
    this.explorerIds = explorerIds;
  }

}
