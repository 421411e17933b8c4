/*
 * Holds the single listener argument of an add-listener call and decodes it from a Thrift protocol
 * stream. read walks the incoming struct field by field until the STOP marker. It builds a
 * Listener for field 1 when that field arrives as a struct and skips everything else, so extra or
 * mistyped fields do not abort parsing.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class AddRegistrarListenerArgs implements Serializable {
    public static final TField listenerField = new TField("listener", TType.STRUCT, (short) 1);
    public Listener listener;

    public AddRegistrarListenerArgs() {
    }

    public AddRegistrarListenerArgs(Listener listener) {
        this.listener = listener;
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type != TType.STOP) {
                switch (field.id) {
                    case 1:
                        if (field.type == TType.STRUCT) {
                            // A fresh Listener is made for each occurrence, so if field 1 appears
                            // twice the later one replaces the earlier. If it never appears,
                            // listener stays null.
                            this.listener = new Listener();
                            this.listener.read(iprot);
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
