/*
 * Encodes and decodes the four discovery notifications (a service added, a service removed, a
 * search complete and a discovery complete) as Thrift messages. The four argument classes each
 * hold one call's parameters and parse them from a protocol. DiscoveryClient builds those holders,
 * writes them as CALL messages and flushes. DiscoveryProcessor reads a message header, picks the
 * holder by method name, parses it and invokes a DiscoveryHandler. Only discoveryComplete is a
 * round trip: the client waits for a reply, and the processor writes one. The other three are sent
 * without a reply.
 */
package discovery.rpc;

import java.io.Serializable;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;

import app.util.thrift.helpers.ThriftArgsWriter;

public class DiscoveryService {
   /**
    * Parameter holder for serviceAdded. The client fills it through the three-argument constructor
    * before writing. The processor creates it empty and fills it through read.
    */
   public static final class ServiceAddedArgs implements Serializable          {
       /**
        * Field descriptors shared by every instance. The client writes them as field headers, so
        * the ids and type codes set in the static block below define the wire layout.
        */
       public static final TField deviceField;
       public static final TField descriptionField;
       public static final TField explorerIdField;
       public Device device;
       public Description description;
       public String explorerId;

       public ServiceAddedArgs() {
       }

       public ServiceAddedArgs(Device device, Description description, String explorerId) {
           this.device = device;
           this.description = description;
           this.explorerId = explorerId;
       }

       
       static {
           // Ids 1 to 3 carry the device struct (Thrift type 12), the description struct (12) and
           // the explorer id string (11). read matches incoming fields by id and type only, so the
           // name strings here are labels and play no part in parsing.
           deviceField = new TField("device", (byte)12, (short)1);
           descriptionField = new TField("descriprion", (byte)12, (short)2);
           explorerIdField = new TField("explorerId", (byte)11, (short)3);
       }

           /**
            * Reads field headers until the STOP marker and stores each recognised field. Fields
            * absent from the input are not touched, so on a fresh instance they stay null and on a
            * reused instance they keep their earlier values.
            */
           public void read(TProtocol iprot) throws TException
           {
               TField field;
               iprot.readStructBegin();
               do
               {
                   field = iprot.readFieldBegin();
                   // Type 0 is Thrift's STOP marker, which ends the struct. Returning here, after
                   // readStructEnd, is the only way out of the loop.
                   if(field.type == 0)
                   {
                       iprot.readStructEnd();
                       return;
                   }
                   // Dispatch is by numeric id. For example, a header with id 2 and type 12 is
                   // read as a Description, whatever name the sender used.
                   switch(field.id)
                   {
                   case 1:
                       // A known id arriving with an unexpected type is skipped rather than
                       // misread, and the member keeps its previous value.
                       if(field.type == 12)
                       {
                           // Each occurrence builds a new Device, so if the same id appears twice,
                           // the last one wins.
                           device = new Device();
                           device.read(iprot);
                       } else
                       {
                           TProtocolUtil.skip(iprot, field.type);
                       }
                       break;

                   case 2:
                       if(field.type == 12)
                       {
                           description = new Description();
                           description.read(iprot);
                       } else
                       {
                           TProtocolUtil.skip(iprot, field.type);
                       }
                       break;

                   case 3:
                       if(field.type == 11)
                           explorerId = iprot.readString();
                       else
                           TProtocolUtil.skip(iprot, field.type);
                       break;

                   // Unknown ids are skipped whole, so a sender that adds new fields can still be
                   // read by this code.
                   default:
                       TProtocolUtil.skip(iprot, field.type);
                       break;
                   }
                   iprot.readFieldEnd();
               } while(true);
           }

           
   }

   /**
    * Same layout and parsing as ServiceAddedArgs (ids 1 to 3: device, description, explorer id),
    * used for the serviceRemoved call.
    */
   public static final class ServiceRemovedArgs implements Serializable          {
       public static final TField deviceField;
       public static final TField descriptionField;
       public static final TField explorerIdField;
       public Device device;
       public Description description;
       public String explorerId;

       public ServiceRemovedArgs() {
       }

       public ServiceRemovedArgs(Device device, Description description, String explorerId) {
           this.device = device;
           this.description = description;
           this.explorerId = explorerId;
       }

       
       static {
           deviceField = new TField("device", (byte)12, (short)1);
           descriptionField = new TField("descriprion", (byte)12, (short)2);
           explorerIdField = new TField("explorerId", (byte)11, (short)3);
       }

           /**
            * Loops until the STOP field (type 0). Known ids with the expected type are stored, and
            * everything else is skipped. Absent fields keep their current values.
            */
           public void read(TProtocol iprot) throws TException
           {
               TField field;
               iprot.readStructBegin();
               do
               {
                   field = iprot.readFieldBegin();
                   if(field.type == 0)
                   {
                       iprot.readStructEnd();
                       return;
                   }
                   switch(field.id)
                   {
                   case 1:
                       if(field.type == 12)
                       {
                           device = new Device();
                           device.read(iprot);
                       } else
                       {
                           TProtocolUtil.skip(iprot, field.type);
                       }
                       break;

                   case 2:
                       if(field.type == 12)
                       {
                           description = new Description();
                           description.read(iprot);
                       } else
                       {
                           TProtocolUtil.skip(iprot, field.type);
                       }
                       break;

                   case 3:
                       if(field.type == 11)
                           explorerId = iprot.readString();
                       else
                           TProtocolUtil.skip(iprot, field.type);
                       break;

                   default:
                       TProtocolUtil.skip(iprot, field.type);
                       break;
                   }
                   iprot.readFieldEnd();
               } while(true);
           }

           
   }

   /**
    * Parameter holder for searchComplete, whose only field is the explorer id string at id 1.
    */
   public static final class SearchCompleteArgs implements Serializable          {
       public static final TField explorerIdField;
       public String explorerId;

       /**
        * Same parsing scheme as the larger holders, but the loop breaks on STOP and readStructEnd
        * runs after the loop, so the struct is closed exactly once either way.
        */
       public void read(TProtocol iprot) throws TException
       {
           TField field;
           iprot.readStructBegin();
           while(true)
           {
               field = iprot.readFieldBegin();
               if(field.type == 0)
                   break;
               switch(field.id)
               {
               case 1:
                   if(field.type == 11)
                       explorerId = iprot.readString();
                   else
                       TProtocolUtil.skip(iprot, field.type);
                   break;

               default:
                   TProtocolUtil.skip(iprot, field.type);
                   break;
               }
               iprot.readFieldEnd();
           }
           iprot.readStructEnd();
       }

       public SearchCompleteArgs() {
       }

       public SearchCompleteArgs(String explorerId) {
           this.explorerId = explorerId;
       }

       
       static {
           // Id 1 with type 11 (string) is the only field this holder reads or writes.
           explorerIdField = new TField("explorerId", (byte)11, (short)1);
       }


   }

   /**
    * Parameter holder for discoveryComplete. Its layout matches SearchCompleteArgs: one explorer
    * id string at id 1.
    */
   public static final class DiscoveryCompleteArgs implements Serializable          {
       public static final TField explorerIdField;
       public String explorerId;

       /**
        * Stores a string at id 1 and skips every other field until STOP. A missing explorer id
        * leaves the field null, and it reaches the handler that way.
        */
       public void read(TProtocol iprot) throws TException
       {
           TField field;
           iprot.readStructBegin();
           while(true)
           {
               field = iprot.readFieldBegin();
               if(field.type == 0)
                   break;
               switch(field.id)
               {
               case 1:
                   if(field.type == 11)
                       explorerId = iprot.readString();
                   else
                       TProtocolUtil.skip(iprot, field.type);
                   break;

               default:
                   TProtocolUtil.skip(iprot, field.type);
                   break;
               }
               iprot.readFieldEnd();
           }
           iprot.readStructEnd();
       }

       public DiscoveryCompleteArgs() {
       }

       public DiscoveryCompleteArgs(String explorerId) {
           this.explorerId = explorerId;
       }

       
       static {
           explorerIdField = new TField("explorerId", (byte)11, (short)1);
       }


   }

   /**
    * Client side of the service. Each handler method serialises its arguments onto outputProtocol
    * instead of handling them locally, so any code that holds a DiscoveryHandler can be pointed at
    * a remote peer.
    */
   public static class DiscoveryClient
       extends TServiceClient implements DiscoveryHandler {
       /**
        * Lets generic Thrift code create DiscoveryClient instances without knowing the concrete
        * class.
        */
       public static class DiscoveryClientFactory
           implements TServiceClientFactory
       {

           @Override
           public TServiceClient getClient(TProtocol prot)
           {
               // With one protocol, that instance is used both to send calls and to read replies.
               return new DiscoveryClient(prot, prot);
           }

           @Override
           public TServiceClient getClient(TProtocol iprot, TProtocol oprot)
           {
               return new DiscoveryClient(iprot, oprot);
           }

           public DiscoveryClientFactory() {
           }
       }


       /**
        * Returns this class's own field, which the constructor sets to the same object it passes
        * to the superclass.
        */
       @Override
       public TProtocol getInputProtocol()
       {
           return inputProtocol;
       }

       @Override
       public TProtocol getOutputProtocol()
       {
           return outputProtocol;
       }

       /**
        * One-way send: writes a CALL message and flushes without reading anything back. Any reply
        * would therefore stay unread in the input stream, and the processor writes none for this
        * method.
        */
       @Override
       public void serviceAdded(Device device, Description description, String explorerId)
           throws TException
       {
           // Message type 1 is CALL. The counter is incremented before use, so the first message
           // after construction carries sequence id 1. The counter wraps to negative after
           // Integer.MAX_VALUE, and the processor echoes it back unchanged.
           outputProtocol.writeMessageBegin(new TMessage("serviceAdded", (byte)1, ++sequenceId));
           // The holder is built only to group the arguments; its static descriptors supply the
           // field headers below.
           ServiceAddedArgs args = new ServiceAddedArgs(device, description, explorerId);
           TProtocol oprot = outputProtocol;
           ThriftArgsWriter.writeStructBegin("serviceAdded_args", oprot);
           // Null arguments are left out entirely, so the reader sees the field as absent and its
           // member stays null.
           if(args.device != null)
           {
               oprot.writeFieldBegin(ServiceAddedArgs.deviceField);
               args.device.write(oprot);
               oprot.writeFieldEnd();
           }
           if(args.description != null)
           {
               oprot.writeFieldBegin(ServiceAddedArgs.descriptionField);
               args.description.write(oprot);
               oprot.writeFieldEnd();
           }
           if(args.explorerId != null)
           {
               oprot.writeFieldBegin(ServiceAddedArgs.explorerIdField);
               oprot.writeString(args.explorerId);
               oprot.writeFieldEnd();
           }
           // The STOP field must come before the struct end, because the reader's loop only ends
           // when it sees type 0.
           oprot.writeFieldStop();
           oprot.writeStructEnd();
           outputProtocol.writeMessageEnd();
           // Without the flush, a buffered transport could keep the message indefinitely, since
           // nothing is read back to force it out.
           outputProtocol.getTransport().flush();
       }

       /**
        * One-way send of a removal. The encoding matches serviceAdded, including omitting null
        * arguments, but under the serviceRemoved name and args struct.
        */
       @Override
       public void serviceRemoved(Device device, Description description, String explorerId)
           throws TException
       {
           outputProtocol.writeMessageBegin(new TMessage("serviceRemoved", (byte)1, ++sequenceId));
           ServiceRemovedArgs args = new ServiceRemovedArgs(device, description, explorerId);
           TProtocol oprot = outputProtocol;
           ThriftArgsWriter.writeStructBegin("serviceRemoved_args", oprot);
           if(args.device != null)
           {
               oprot.writeFieldBegin(ServiceRemovedArgs.deviceField);
               args.device.write(oprot);
               oprot.writeFieldEnd();
           }
           if(args.description != null)
           {
               oprot.writeFieldBegin(ServiceRemovedArgs.descriptionField);
               args.description.write(oprot);
               oprot.writeFieldEnd();
           }
           if(args.explorerId != null)
           {
               oprot.writeFieldBegin(ServiceRemovedArgs.explorerIdField);
               oprot.writeString(args.explorerId);
               oprot.writeFieldEnd();
           }
           oprot.writeFieldStop();
           oprot.writeStructEnd();
           outputProtocol.writeMessageEnd();
           outputProtocol.getTransport().flush();
       }

       /**
        * One-way send carrying only the explorer id. A null id produces an empty args struct,
        * ended by STOP.
        */
       @Override
       public void searchComplete(String explorerId)
           throws TException
       {
           outputProtocol.writeMessageBegin(new TMessage("searchComplete", (byte)1, ++sequenceId));
           SearchCompleteArgs args = new SearchCompleteArgs(explorerId);
           TProtocol oprot = outputProtocol;
           ThriftArgsWriter.writeStructBegin("searchComplete_args", oprot);
           if(args.explorerId != null)
           {
               oprot.writeFieldBegin(SearchCompleteArgs.explorerIdField);
               oprot.writeString(args.explorerId);
               oprot.writeFieldEnd();
           }
           oprot.writeFieldStop();
           oprot.writeStructEnd();
           outputProtocol.writeMessageEnd();
           outputProtocol.getTransport().flush();
       }

       /**
        * The only call that waits for an answer. It writes the CALL message, then blocks reading
        * the reply from inputProtocol. The interface declares no checked exception here, so any
        * failure is rethrown through sneakyThrow.
        */
       @Override
       public void discoveryComplete(String explorerId)
       {
           try {
               outputProtocol.writeMessageBegin(new TMessage("discoveryComplete", (byte)1, ++sequenceId));
               DiscoveryCompleteArgs args = new DiscoveryCompleteArgs(explorerId);
               TProtocol oprot = outputProtocol;
               ThriftArgsWriter.writeStructBegin("discoveryComplete_args", oprot);
               if(args.explorerId != null)
               {
                   oprot.writeFieldBegin(DiscoveryCompleteArgs.explorerIdField);
                   oprot.writeString(args.explorerId);
                   oprot.writeFieldEnd();
               }
               oprot.writeFieldStop();
               oprot.writeStructEnd();
               outputProtocol.writeMessageEnd();
               outputProtocol.getTransport().flush();
               // Reading starts only after the flush; otherwise the peer might never receive the
               // request and the read would wait forever.
               TProtocol __iprot = inputProtocol;
               TMessage msg = __iprot.readMessageBegin();
               // Message type 3 is an EXCEPTION reply. The remote error is decoded, its message is
               // closed so the stream stays aligned, and then the error is thrown to the caller.
               if(msg.type == 3)
               {
                   TApplicationException x = TApplicationException.read(__iprot);
                   __iprot.readMessageEnd();
                   throw x;
               }
               // The reply must carry the id just sent. For example, after three earlier calls
               // this one sends 4, and a reply with seqid 3 fails with code 4 (bad sequence id).
               if(msg.seqid != sequenceId)
               {
                   throw new TApplicationException(4, "discoveryComplete failed: out of sequence response");
               }
               // The method returns void, so every field in the result struct is skipped until
               // STOP. This consumes the reply fully so the next read starts at a message
               // boundary.
               __iprot.readStructBegin();
               byte byt;
               do {
                   TField field = __iprot.readFieldBegin();
                   byt = field.type;
                   if(byt == 0) break;
                   TProtocolUtil.skip(__iprot, byt);
                   __iprot.readFieldEnd();
               } while (byt != 0);
               __iprot.readStructEnd();
               __iprot.readMessageEnd();
               return;
           }
           catch (Throwable t) {
               // This catch also covers the TApplicationException instances thrown above, so they
               // reach the caller unchanged.
               throw sneakyThrow(t);
           }
       }

       // Rethrows any throwable, checked or not, without declaring it.
       @SuppressWarnings("unchecked")
       private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
           throw (T) thrown;
       }

       /**
        * Shared by all four calls and incremented by each one, but only discoveryComplete compares
        * it with a reply.
        */
       public int sequenceId;
       public TProtocol inputProtocol;
       public TProtocol outputProtocol;

       /**
        * Keeps its own references to both protocols next to the superclass, and the send and
        * receive code uses these fields directly.
        */
       public DiscoveryClient(TProtocol iprot, TProtocol oprot) {
           super(iprot, oprot);
           sequenceId = 0;
           inputProtocol = iprot;
           outputProtocol = oprot;
       }

   }

   /**
    * Contract shared by the client, which sends each call, and by whatever object the processor
    * dispatches incoming calls to.
    */
   public static interface DiscoveryHandler {

       public abstract void serviceAdded(Device device, Description description, String explorerId)
           throws TException;

       public abstract void serviceRemoved(Device device, Description description, String explorerId)
           throws TException;

       public abstract void searchComplete(String explorerId)
           throws TException;

       /**
        * Declares no checked exception, which is why the client converts failures with
        * sneakyThrow.
        */
       public abstract void discoveryComplete(String explorerId);

   }

   /**
    * Server side. Each process call handles exactly one incoming message from iprot and, where a
    * reply is due, writes it to oprot.
    */
   public static class DiscoveryProcessor<I extends DiscoveryHandler>
       implements TProcessor {

       @Override
       public boolean process(TProtocol iprot, TProtocol oprot)
           throws TException
       {
           boolean flag;
           // The header supplies the method name that selects the branch, and the sequence id that
           // any reply must echo.
           TMessage msg = iprot.readMessageBegin();
           int seqid = msg.seqid;

           try {
               // Arguments are fully read and the message is closed before the handler runs, so
               // the input stream is already at the next message whatever the handler does. No
               // reply is written.
               if(msg.name.equals("serviceAdded")) {
                   ServiceAddedArgs args = new ServiceAddedArgs();
                   args.read(iprot);
                   iprot.readMessageEnd();
                   handler.serviceAdded(args.device, args.description, args.explorerId);
                   flag = true;

               } else if(msg.name.equals("serviceRemoved")) {
                   // Same flow as serviceAdded: parse, close the message, call the handler, send
                   // nothing back.
                   ServiceRemovedArgs args = new ServiceRemovedArgs();

                   args.read(iprot);
                   iprot.readMessageEnd();
                   handler.serviceRemoved(args.device, args.description, args.explorerId);
                   flag = true;

               } else if(msg.name.equals("searchComplete")) {

                   // Parses only the explorer id and passes it on without replying, matching the
                   // client's one-way send.
                   SearchCompleteArgs args = new SearchCompleteArgs();

                   args.read(iprot);
                   iprot.readMessageEnd();
                   handler.searchComplete(args.explorerId);
                   flag = true;

               } else if(msg.name.equals("discoveryComplete")) {

                   // The only branch that replies, because the client blocks waiting for an answer
                   // to this call.
                   DiscoveryCompleteArgs args = new DiscoveryCompleteArgs();

                   args.read(iprot);
                   iprot.readMessageEnd();
                   handler.discoveryComplete(args.explorerId);
                   // Message type 2 is REPLY. It carries the request's seqid so the client's
                   // sequence check passes. An empty result struct, just STOP, stands for the void
                   // return.
                   oprot.writeMessageBegin(new TMessage("discoveryComplete", (byte)2, seqid));
                   oprot.writeStructBegin(new TStruct("discoveryComplete_result"));
                   oprot.writeFieldStop();
                   oprot.writeStructEnd();
                   oprot.writeMessageEnd();
                   oprot.getTransport().flush();
                   flag = true;

               } else {
                   // Unknown method: skip its arguments and answer with an exception message
                   TProtocolUtil.skip(iprot, (byte)12);
                   iprot.readMessageEnd();
                   // Code 1 means unknown method. It is sent as message type 3 under the caller's
                   // name and seqid, even for methods the client treats as one-way, and process
                   // still returns true.
                   TApplicationException x = new TApplicationException(1, (new StringBuilder()).append("Invalid method name: '").append(msg.name).append("'").toString());
                   oprot.writeMessageBegin(new TMessage(msg.name, (byte)3, msg.seqid));
                   x.write(oprot);
                   oprot.writeMessageEnd();
                   oprot.getTransport().flush();
                   flag = true;
               }
           } catch(TProtocolException e) {
               // Only protocol errors are caught here. The reply uses code 7 (protocol error) and
               // makes process return false, while other exceptions, including those from the
               // handler, propagate to the caller of process.
               iprot.readMessageEnd();
               TApplicationException x = new TApplicationException(7, e.getMessage());
               oprot.writeMessageBegin(new TMessage(msg.name, (byte)3, seqid));
               x.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
               flag = false;
           }
           return flag;
       }

        /**
         * The target of all dispatched calls. It must be non-null before process runs, or the
         * first recognised message will throw a NullPointerException.
         */
        public DiscoveryHandler handler;

        public DiscoveryProcessor(DiscoveryHandler handler) {
            this.handler = handler;
        }
    }

}
