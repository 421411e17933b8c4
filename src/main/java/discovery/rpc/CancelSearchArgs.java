/*
 * Carries the list of explorer id strings for a cancel-search call and decodes it from a Thrift
 * stream. read loops over fields until STOP and accepts field 1 only when it is tagged as a list.
 * Any other id or type is skipped, so explorerIds is null when the list is absent or mistyped.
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
import org.apache.thrift.protocol.TType;

public final class CancelSearchArgs implements Serializable {
    public static final TField explorerIdsField = new TField("explorerIds", TType.LIST, (short) 1);
    public List<String> explorerIds;

    public CancelSearchArgs() {
    }

    public CancelSearchArgs(List<String> explorerIds) {
        this.explorerIds = explorerIds;
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type != TType.STOP) {
                switch (field.id) {
                    case 1:
                        if (field.type == TType.LIST) {
                            // The element count comes from the list header, and each element is
                            // read as a string without checking the header's element type. A
                            // zero-size list gives an empty explorerIds, not null.
                            TList list = iprot.readListBegin();
                            this.explorerIds = new ArrayList();
                            for (int i = 0; i < list.size; i++) {
                                this.explorerIds.add(iprot.readString());
                            }
                            iprot.readListEnd();
                            break;
                        } else {
                            TProtocolUtil.skip(iprot, field.type);
                            break;
                        }
                    default:
                        TProtocolUtil.skip(iprot, field.type);
                        break;
                }
                iprot.readFieldEnd();
            } else {
                iprot.readStructEnd();
                return;
            }
        }
    }
}
