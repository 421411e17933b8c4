package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.protocol.TField;

/**
* Result struct holding a single description as "success".
*/
final public class GetLocalServiceResult implements Serializable {

    /**
     * Field id 0 with struct type 12 holds the call's return value.
     */
    public static final TField SUCCESS_FIELD = new TField("success", (byte)12, (short)0);

    public Description success;
}
