/*
 * Defines a one-method Thrift service, greet, with hand-written protocol code for both ends. On
 * the server side, getProcessor reads a call's argument struct, calls greet and writes a reply
 * struct under the same name and seqid. Client writes the same call shape and reads the reply,
 * turning an EXCEPTION message into a thrown TApplicationException. readString and writeString are
 * shared by both sides, so the argument field id 1 and the result field id 0 have to match on each
 * end. ClientFactory is how ServiceConnection builds a Client over a protocol.
 */
package core;

import app.link.sdk.platform.service.ServiceBase;
import discovery.rpc.Description;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/** Example service: greet(name) answers with a greeting from the device that hosts it. */
public class Greeter extends ServiceBase {
    public interface Iface {
        String greet(String name) throws TException;
    }

    public final Description description;

    public Greeter(Description description) {
        this.description = description;
    }

    public static Description description(String sid, int accessLevel, int flags) {
        return new Description(sid, "Greeter", accessLevel, 0, flags, (short) 1);
    }

    public String greet(String name) {
        // The reply names the local device from ServiceManager, so it depends on the name given to
        // start: started as "Test device", greet("you") gives "Hello, you, from Test device".
        return "Hello, " + name + ", from " + ServiceManager.getInstance().localDevice.name;
    }

    @Override
    public Object asObject() {
        // The method reference adapts this object to Iface, the only class getSupportedClasses
        // reports.
        return (Iface) this::greet;
    }

    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class[] {Iface.class};
    }

    @Override
    public Description getRegistrarDescription() {
        return description;
    }

    @Override
    public TProcessor getProcessor() {
        return new TProcessor() {
            @Override
            public boolean process(TProtocol in, TProtocol out) throws TException {
                TMessage call = in.readMessageBegin();
                // call.name is not checked: every incoming message is read as greet's arguments
                // and answered under the caller's name and seqid.
                String name = readString(in, (short) 1);
                in.readMessageEnd();
                out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
                writeString(out, "greet_result", (short) 0, greet(name));
                out.writeMessageEnd();
                // The reply leaves only when the transport is flushed; the processor then returns
                // true to keep serving.
                out.getTransport().flush();
                return true;
            }
        };
    }

    static String readString(TProtocol in, short id) throws TException {
        String value = null;
        in.readStructBegin();
        // Fields are read up to the STOP marker. Any field that is not a string with the wanted id
        // is skipped, so extra fields pass through and a missing one leaves the result null.
        for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
            if (field.id == id && field.type == TType.STRING) {
                value = in.readString();
            } else {
                TProtocolUtil.skip(in, field.type);
            }
            in.readFieldEnd();
        }
        in.readStructEnd();
        return value;
    }

    /**
     * Writes a struct holding a single string field named "value" under the given id, then STOP,
     * which is the layout readString expects.
     */
    static void writeString(TProtocol out, String struct, short id, String value) throws TException {
        out.writeStructBegin(new TStruct(struct));
        out.writeFieldBegin(new TField("value", TType.STRING, id));
        out.writeString(value);
        out.writeFieldEnd();
        out.writeFieldStop();
        out.writeStructEnd();
    }

    public static class Client extends TServiceClient implements Iface {
        public Client(TProtocol protocol) {
            super(protocol);
        }

        @Override
        public String greet(String name) throws TException {
            // seqid_ rises by one per call; the reply's seqid is not compared here.
            oprot_.writeMessageBegin(new TMessage("greet", TMessageType.CALL, ++seqid_));
            writeString(oprot_, "greet_args", (short) 1, name);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();
            TMessage reply = iprot_.readMessageBegin();
            // An EXCEPTION reply carries a TApplicationException instead of the result struct; it
            // is read and the message is ended before throwing, so the input stays in step for the
            // next call.
            if (reply.type == TMessageType.EXCEPTION) {
                TApplicationException e = TApplicationException.read(iprot_);
                iprot_.readMessageEnd();
                throw e;
            }
            String value = readString(iprot_, (short) 0);
            iprot_.readMessageEnd();
            return value;
        }
    }

    public static class ClientFactory implements TServiceClientFactory<Client> {
        @Override
        public Client getClient(TProtocol protocol) {
            return new Client(protocol);
        }

        @Override
        public Client getClient(TProtocol in, TProtocol out) {
            // The two-protocol form uses only the input protocol, for both directions.
            return new Client(in);
        }
    }
}
