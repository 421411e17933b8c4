/*
 * Decodes a search request with three fields: a Description, a list of explorer id strings and a
 * boolean accountOnly. The read loop dispatches on field id, checks each type code and skips
 * mismatches until the stop marker. Because a boolean's default cannot show absence, issetBits[0]
 * is set whenever accountOnly is read or given to the full constructor.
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
public final class SearchAllArgs implements Serializable {

  /**
   * Type codes: 12 is struct, 15 is list and 2 is bool.
   */
  public static final TField sdField = new TField("sd", (byte) 12, (short) 1);
  public static final TField explorerIdsField = new TField("explorerIds", (byte) 15, (short) 2);
  public static final TField accountOnlyField = new TField("accountOnly", (byte) 2, (short) 3);

  public Description sd;

  public List<String> explorerIds;

  /**
   * Stays false when field 3 is absent; issetBits[0] tells that apart from a sent false.
   */
  public boolean accountOnly;

  // Index 0 records whether accountOnly has been set.
  public boolean[] issetBits = new boolean[1];

  public SearchAllArgs() {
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
            this.sd = new Description();
            // Description.read decodes the nested struct; a repeated field 1 replaces the earlier
            // one.
            this.sd.read(iproto);
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        case 2:
          if (type == (byte) 15) {
            TList list0 = iproto.readListBegin();
            // Capacity and loop count both come from the list header. For example, a size of 0
            // gives an empty, non-null list.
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
        case 3:
          if (type == (byte) 2) {
            this.accountOnly = iproto.readBool();
            // Set only after a successful bool read, so a field 3 with the wrong type leaves it
            // false.
            issetBits[0] = true;
          } else {
            TProtocolUtil.skip(iproto, type);
          }
          break;
        default:
          // Unknown field ids are skipped, so extra fields do not break decoding.
          TProtocolUtil.skip(iproto, type);
          break;
      }
      iproto.readFieldEnd();
    } while (true);
  }

  public SearchAllArgs(final Description sd, final List<String> explorerIds, final boolean accountOnly) {
    this.issetBits = new boolean[1];
    this.sd = sd;
    this.explorerIds = explorerIds;
    this.accountOnly = accountOnly;
    // The constructor always marks accountOnly as set, even when it is false.
    issetBits[0] = true;
  }

}
