/*
 * Decodes a Thrift-encoded filter request from a TProtocol into two public fields: a
 * string-to-string filter map and a Listener callback. read consumes fields until the STOP marker.
 * It dispatches on each field's id and checks the wire type before decoding. Any field whose id or
 * type does not match is skipped, so the stream stays aligned for the next field. The nested
 * callback struct is decoded by Listener.read on the same protocol.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;

public final class FilterRequest
implements Serializable {
    /**
     * Wire type 13 is a Thrift MAP and 12 is a STRUCT; the ids 1 and 2 are the case labels that
     * read dispatches on.
     */
    private static final TField FILTER_FIELD = new TField("filter", (byte)13, (short)1);
    private static final TField CALLBACK_FIELD = new TField("callback", (byte)12, (short)2);
    public Map<String, String> filter;
    public Listener callback;

    public void read(TProtocol iprot) throws TException {
        TField field;
        iprot.readStructBegin();
        while (true) {
            // Type 0 is the STOP marker that ends the struct; an absent field leaves filter or
            // callback as it was, which is null on a new instance.
            if ((field = iprot.readFieldBegin()).type == 0) {
                iprot.readStructEnd();
                break;
            }
            switch (field.id) {
                case 1: {
                    if (field.type == 13) {
                        TMap map = iprot.readMapBegin();
                        // A negative size is rejected before any entries are read.
                        if (map.size < 0) {
                            throw new TProtocolException(TProtocolException.NEGATIVE_SIZE, "Negative map size: " + map.size);
                        }
                        // A fresh map replaces any earlier one; size 0 yields an empty map rather
                        // than null, and a repeated key keeps its last value, e.g. a=1 then a=2
                        // leaves a=2.
                        this.filter = new HashMap<String, String>();
                        for (int i = 0; i < map.size; ++i) {
                            String key = iprot.readString();
                            String value = iprot.readString();
                            this.filter.put(key, value);
                        }
                        iprot.readMapEnd();
                        break;
                    }
                    // A field 1 of any type other than MAP is skipped and leaves filter unchanged.
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                }
                case 2: {
                    if (field.type == 12) {
                        this.callback = new Listener();
                        this.callback.read(iprot);
                        break;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                }
                default: {
                    TProtocolUtil.skip(iprot, field.type);
                    break;
                }
            }
            iprot.readFieldEnd();
        }
        return;
    }
}
