/*
 * Reads its fields from a Thrift protocol in a loop that dispatches on field id. Each field's type
 * code is checked before decoding, and mismatches or unknown ids are skipped. The loop stops at
 * the stop marker, and fields never received stay null.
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

/**
 * Arguments: a Description sd as field 1 and a list of explorer id strings as field 2. Unlike
 * SearchAllArgs, it has no accountOnly flag.
 */
@SuppressWarnings("serial")
public final class ExplorerIdsArgs implements Serializable {

  /**
   * Field 1 has type code 12 (struct), and field 2 has code 15 (list).
   */
  public static final TField sdField = new TField("sd", (byte) 12, (short) 1);
  public static final TField explorerIdsField = new TField("explorerIds", (byte) 15, (short) 2);

  public Description sd;

  public List<String> explorerIds;

  public ExplorerIdsArgs() {
  }

  public void read(TProtocol iproto) throws TException {
    iproto.readStructBegin();
    do {
      TField field = iproto.readFieldBegin();
      byte type = field.type;
      // Type 0 marks the end of the struct, so readStructEnd closes it before returning.
      if (type == (byte) 0) {
        iproto.readStructEnd();
        return;
      }
      switch (field.id) {
        case 1:
          if (type == (byte) 12) {
            this.sd = new Description();
            // The nested struct is decoded by Description.read; a repeated field 1 replaces the
            // earlier Description.
            this.sd.read(iproto);
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        case 2:
          if (type == (byte) 15) {
            // The list header's size sets both the capacity and the number of strings read. For
            // example, a size of 2 reads exactly two strings before readListEnd.
            TList list0 = iproto.readListBegin();
            this.explorerIds = new ArrayList<String>(list0.size);
            for (int i0 = 0; i0 < list0.size; i0++) {
              String elem0;
              elem0 = iproto.readString();
              this.explorerIds.add(elem0);
            }
            iproto.readListEnd();
          } else {
            // A field 2 that is not a list is skipped, leaving explorerIds null.
            TProtocolUtil.skip(iproto, type);
          }
          break;
        default:
          TProtocolUtil.skip(iproto, type);
          // Any other field id is skipped whole, whatever its type.
          break;
      }
      iproto.readFieldEnd();
    } while (true);
  }

  public ExplorerIdsArgs(final Description sd, final List<String> explorerIds) {
    this.sd = sd;
    this.explorerIds = explorerIds;
  }

}
