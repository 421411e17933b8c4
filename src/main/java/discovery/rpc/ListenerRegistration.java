/*
 * Holds a listener and a returnUserInfo flag decoded from a Thrift struct. A primitive false
 * cannot be told apart from an absent value, so __isset_vector records whether the boolean was
 * actually given, either by read or by the two-argument constructor.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
* A listener together with the flag whether user info should be returned.
*/
final public class ListenerRegistration implements Serializable {

    public static final TField LISTENER_FIELD = new TField("listener", TType.STRUCT, (short)1);
    public static final TField RETURN_USER_INFO_FIELD = new TField("returnUserInfo", TType.BOOL, (short)2);

    // Set flag: [0] returnUserInfo
    public boolean[] __isset_vector = new boolean[1];
    public Listener listener;
    public boolean returnUserInfo;

    public ListenerRegistration() {
    }

    /**
     * Reads fields until STOP. A struct at id 1 becomes a new Listener, and a bool at id 2 sets
     * the flag and marks it present. Wrong types and unknown ids are skipped, so an absent field
     * keeps its prior value.
     */
    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true) {
            field = iprot.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }
            switch (field.id) {
                case 1:
                    if (field.type == TType.STRUCT) {
                        this.listener = new Listener();
                        this.listener.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                case 2:
                    if (field.type == TType.BOOL) {
                        this.returnUserInfo = iprot.readBool();
                        // Only a real BOOL field marks the flag present; a skipped field of
                        // another type leaves it false.
                        this.__isset_vector[0] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(iprot, field.type);
                    break;
            }
            iprot.readFieldEnd();
        }
        iprot.readStructEnd();
    }

    public ListenerRegistration(Listener listener, boolean returnUserInfo) {
        this.listener = listener;
        this.returnUserInfo = returnUserInfo;
        // This constructor always counts the flag as given, even when it is false.
        this.__isset_vector[0] = true;
    }
}
