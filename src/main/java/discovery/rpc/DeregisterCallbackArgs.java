/*
 * Decodes the single Listener argument of a callback deregistration from a Thrift stream, reading
 * fields until STOP and skipping any unknown id or mistyped field.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public final class DeregisterCallbackArgs implements Serializable {
    /**
     * The wire name is "cb" while the Java field is callback; read matches on id 1 alone, not on
     * the name.
     */
    public static final TField callbackField = new TField("cb", TType.STRUCT, (short) 1);
    public Listener callback;

    public DeregisterCallbackArgs() {
    }

    public DeregisterCallbackArgs(Listener callback) {
        this.callback = callback;
    }

    public void read(TProtocol iprot) throws TException {
        iprot.readStructBegin();
        while (true) {
            TField field = iprot.readFieldBegin();
            if (field.type != TType.STOP) {
                switch (field.id) {
                    case 1:
                        if (field.type == TType.STRUCT) {
                            // If id 1 arrives with a non-struct type it is skipped and callback
                            // stays null, and the processor passes that null straight to
                            // deregisterCallback.
                            this.callback = new Listener();
                            this.callback.read(iprot);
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
