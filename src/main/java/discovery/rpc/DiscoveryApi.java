/*
 * Carries the two discovery callbacks, refreshComplete and servicesUpdate, over Thrift. Client
 * encodes each call as a CALL message with a rising sequence id, writes the arguments field by
 * field and flushes, and reads nothing back. On the receiving side, Processor reads the message
 * name, decodes the arguments into FilterRequest or ServicesUpdateArgs, and passes the values to
 * its handler. RefreshArgs and ServicesUpdateArgs hold argument values, and their field constants
 * fix the ids that both sides must agree on.
 */
package discovery.rpc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.thrift.helpers.ThriftArgsWriter;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
* Thrift callback service for discovery results, with its client and argument structs.
*/
public class DiscoveryApi {

    public static interface Callback {
        /**
         * Sent when the refresh for the given filter is complete.
         */
        public void refreshComplete(
                Map<String, String> filter
        ) throws TException;

        /**
         * Sends the service endpoints found for the given filter.
         */
        public void servicesUpdate(
                Map<String, String> filter,
                List<ServiceEndpoint> serviceEndpointList
        ) throws TException;

    }

    public static class Client extends TServiceClient implements Callback {
        /**
         * The one-protocol form uses the same protocol for both input and output.
         */
        public static class ClientFactory implements TServiceClientFactory {
            @Override
            public TServiceClient getClient(TProtocol prot) {
                return new Client(prot, prot);
            }

            @Override
            public TServiceClient getClient(TProtocol iprot, TProtocol oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * Incremented before each message, so the first call sends 1; once it passes
         * Integer.MAX_VALUE it wraps to a negative number.
         */
        public int seqid;

        /**
         * The getters below return these fields, and both call methods write to oprot.
         */
        public TProtocol iprot;
        public TProtocol oprot;

        public Client(TProtocol iprot, TProtocol oprot) {
            super(iprot, oprot);
            this.iprot = iprot;
            this.oprot = oprot;
        }

        @Override
        public TProtocol getInputProtocol() {
            return this.iprot;
        }

        @Override
        public TProtocol getOutputProtocol() {
            return this.oprot;
        }

        @Override
        public void refreshComplete(Map<String, String> filter) throws TException {
            // The message name must match a branch in Processor.process, or the receiver answers
            // with UNKNOWN_METHOD.
            oprot.writeMessageBegin(new TMessage("refreshComplete", TMessageType.CALL, ++seqid));
            RefreshArgs args = new RefreshArgs(filter);
            ThriftArgsWriter.writeStructBegin("refreshComplete_args", oprot);
            // A null filter writes no field at all, so the struct has no field 1 rather than an
            // empty map.
            if (args.filter != null) {
                oprot.writeFieldBegin(RefreshArgs.FILTER_FIELD);
                // The map header carries the key and value types and the entry count, which must
                // equal the number of pairs written below.
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, args.filter.size()));
                for (Map.Entry<String, String> entry : args.filter.entrySet()) {
                    oprot.writeString(entry.getKey());
                    oprot.writeString(entry.getValue());
                }
                oprot.writeMapEnd();
                oprot.writeFieldEnd();
            }
            // The stop marker ends the struct, and the reader's field loop ends only on this
            // marker.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
            oprot.writeMessageEnd();
            // Flushing sends the buffered call now; no reply is read afterwards.
            oprot.getTransport().flush();
        }

        @Override
        public void servicesUpdate(
                Map<String, String> filter, List<ServiceEndpoint> serviceEndpointList
        ) throws TException {
            // Uses the same framing as refreshComplete, with two optional fields: the filter under
            // id 1 and the endpoint list under id 2.
            oprot.writeMessageBegin(new TMessage("servicesUpdate", TMessageType.CALL, ++seqid));
            ServicesUpdateArgs args = new ServicesUpdateArgs(filter, serviceEndpointList);
            ThriftArgsWriter.writeStructBegin("servicesUpdate_args", oprot);
            if (args.filter != null) {
                oprot.writeFieldBegin(ServicesUpdateArgs.FILTER_FIELD);
                oprot.writeMapBegin(new TMap(TType.STRING, TType.STRING, args.filter.size()));
                for (Map.Entry<String, String> entry : args.filter.entrySet()) {
                    oprot.writeString(entry.getKey());
                    oprot.writeString(entry.getValue());
                }
                oprot.writeMapEnd();
                oprot.writeFieldEnd();
            }
            if (args.serviceEndpointList != null) {
                oprot.writeFieldBegin(ServicesUpdateArgs.SERVICE_ENDPOINT_LIST_FIELD);
                // Each endpoint is written as a nested struct by its own write method, which is
                // why the list element type is STRUCT.
                oprot.writeListBegin(new TList(TType.STRUCT, args.serviceEndpointList.size()));
                for (ServiceEndpoint endpoint : args.serviceEndpointList) {
                    endpoint.write(oprot);
                }
                oprot.writeListEnd();
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
        }

    }

    /**
     * Receives the two calls on the subscriber's callback service and hands them to the handler.
     * Both are one-way, so no reply is written for them.
     */
    public static class Processor<I extends Callback> implements TProcessor {
        /**
         * Every recognised call is passed to this one handler once its arguments are fully read.
         */
        public Callback handler;

        public Processor(Callback handler) {
            this.handler = handler;
        }

        @Override
        public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
            // The message header gives the method name and the seqid that is echoed back in any
            // exception reply.
            TMessage msg = iprot.readMessageBegin();
            try {
                if (msg.name.equals("refreshComplete")) {
                    FilterRequest args = new FilterRequest();
                    args.read(iprot);
                    // The message is consumed completely before the handler runs, so the protocol
                    // is positioned at the next message even if the handler throws.
                    iprot.readMessageEnd();
                    handler.refreshComplete(args.filter);
                } else if (msg.name.equals("servicesUpdate")) {
                    // Both fields start null and stay null if the message omits them.
                    ServicesUpdateArgs args = new ServicesUpdateArgs(null, null);
                    args.read(iprot);
                    iprot.readMessageEnd();
                    handler.servicesUpdate(args.filter, args.serviceEndpointList);
                } else {
                    // Unknown method: skip its arguments and answer with an exception message
                    TProtocolUtil.skip(iprot, TType.STRUCT);
                    iprot.readMessageEnd();
                    // The exception reply reuses the incoming name and seqid so the caller can
                    // match it to its call.
                    TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                    oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                    x.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                // Handled calls and unknown calls both return true.
                return true;
            } catch (TProtocolException e) {
                // Reached when decoding or the handler throws a TProtocolException; other
                // TExceptions from the handler propagate to whoever called process.
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                // Returns false to signal the failure, after the PROTOCOL_ERROR reply has been
                // sent.
                return false;
            }
        }
    }

    /**
     * Reads a filter map written by the client: string keys and values.
     */
    static Map<String, String> readFilter(TProtocol iprot) throws TException {
        // Reads the header, then exactly map.size key-value pairs, and a repeated key keeps its
        // last value. For a size of 3, the HashMap starts with a capacity of 6.
        TMap map = iprot.readMapBegin();
        Map<String, String> filter = new HashMap<String, String>(2 * map.size);
        for (int i = 0; i < map.size; ++i) {
            String key = iprot.readString();
            filter.put(key, iprot.readString());
        }
        iprot.readMapEnd();
        return filter;
    }

    /**
     * Holds the refreshComplete filter on the client side; FILTER_FIELD gives the id written on
     * the wire.
     */
    public static final class RefreshArgs implements Serializable {
        public static final TField FILTER_FIELD = new TField("filter", TType.MAP, (short)1);

        public Map<String, String> filter;

        public RefreshArgs(
                Map<String, String> filter
        ) {
            this.filter = filter;
        }
    }

    /**
     * Arguments of servicesUpdate, written by the client and read by the processor; ids 1 and 2
     * must match on both sides.
     */
    public static final class ServicesUpdateArgs implements Serializable {
        public static final TField FILTER_FIELD = new TField("filter", TType.MAP, (short)1);
        public static final TField SERVICE_ENDPOINT_LIST_FIELD = new TField("serviceEndpointList", TType.LIST, (short)2);

        public Map<String, String> filter;
        public List<ServiceEndpoint> serviceEndpointList;

        public ServicesUpdateArgs(
                Map<String, String> filter,
                List<ServiceEndpoint> serviceEndpointList
        ) {
            this.filter = filter;
            this.serviceEndpointList = serviceEndpointList;
        }

        /**
         * Unknown ids, and fields of another type, are skipped.
         */
        public void read(TProtocol iprot) throws TException {
            iprot.readStructBegin();
            while (true) {
                TField field = iprot.readFieldBegin();
                if (field.type == TType.STOP) {
                    break;
                }
                // Fields may arrive in either order, and a second occurrence of an id replaces the
                // value read before it.
                if (field.id == 1 && field.type == TType.MAP) {
                    this.filter = readFilter(iprot);
                } else if (field.id == 2 && field.type == TType.LIST) {
                    TList list = iprot.readListBegin();
                    // The header size sets both the capacity and the number of ServiceEndpoint
                    // structs read, and each struct reads itself from the stream.
                    this.serviceEndpointList = new ArrayList<ServiceEndpoint>(list.size);
                    for (int i = 0; i < list.size; ++i) {
                        ServiceEndpoint endpoint = new ServiceEndpoint();
                        endpoint.read(iprot);
                        this.serviceEndpointList.add(endpoint);
                    }
                    iprot.readListEnd();
                } else {
                    TProtocolUtil.skip(iprot, field.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
        }

    }
}
