package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TType;

public final class DeregisterUserListenerArgs implements Serializable {
    /**
     * listener is field 1 of type STRUCT, the same id and type RemoteServiceProcessor accepts when
     * reading deregisterUserListener.
     */
    public static final TField LISTENER_FIELD_DESC;
    public Listener listener;

    static {
        LISTENER_FIELD_DESC = new TField("listener", TType.STRUCT, (short) 1);
    }

    public DeregisterUserListenerArgs() {
    }

    public DeregisterUserListenerArgs(Listener listener) {
        this.listener = listener;
    }
}
