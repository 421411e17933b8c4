/*
 * Reads one incoming message and dispatches it by name to a handler that it casts to
 * CallbackRouter. addServiceFilter and removeServiceFilter read their arguments and call the
 * handler without writing a reply. refresh writes a reply carrying the boolean result. An unknown
 * name gets an UNKNOWN_METHOD exception reply, and a TProtocolException gets a PROTOCOL_ERROR
 * reply, after which process returns false.
 */
package discovery.rpc;

import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import router.CallbackRouter;
import filter.StringMapFilter;

public class ServiceProcessor<I extends ServiceIface> implements TProcessor 
{
  /**
   * Held as ServiceIface but cast to CallbackRouter for every call, so any other handler type
   * makes those casts throw ClassCastException.
   */
  public ServiceIface handler;

  public ServiceProcessor(final ServiceIface handler) {
    this.handler = handler;
  }

  public boolean process(TProtocol iprot, TProtocol oprot) throws TException
  {
    // readMessageBegin must come first: its name drives the dispatch and its seqid is echoed in
    // any reply.
    TMessage msg = iprot.readMessageBegin();
    int seqid = msg.seqid;
    try {
      if (msg.name.equals("addServiceFilter")) {
        // The arguments are read and the message is closed before the handler runs, so the input
        // is fully consumed even if the handler throws.
        FilterRequest args = new FilterRequest();
        args.read(iprot);
        iprot.readMessageEnd();
        ((CallbackRouter)this.handler).addServiceFilter(args.filter, args.callback);
      } else if (msg.name.equals("removeServiceFilter")) {
        // Arguments are read the same way as for addServiceFilter. Only this method rejects a null
        // filter, with an exception that this method does not catch, so no reply is written.
        FilterRequest args = new FilterRequest();
        args.read(iprot);
        iprot.readMessageEnd();
        Map<String, String> filters = args.filter;
        if (filters == null) {
          throw new IllegalArgumentException("filter cannot be null.");
        }
        ((CallbackRouter)this.handler).removeServiceFilter(new StringMapFilter(filters), args.callback);
      } else if (msg.name.equals("refresh")) {
        FilterRequest args = new FilterRequest();
        args.read(iprot);
        iprot.readMessageEnd();
        // The handler's boolean goes into the result, and flag 0 is raised right away, so the
        // success field is always written below.
        RefreshResult result = new RefreshResult();
        result.success = ((CallbackRouter)this.handler).refresh(args.filter, args.callback);
        result.__isset[0] = true;
        // The reply uses the REPLY type and the caller's seqid so the client can match it to its
        // request.
        oprot.writeMessageBegin(new TMessage("refresh", TMessageType.REPLY, seqid));
        oprot.writeStructBegin(new TStruct("refresh_result"));
        if (result.__isset[0]) {
          oprot.writeFieldBegin(RefreshResult.SUCCESS_FIELD_DESC);
          oprot.writeBool(result.success);
          oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
        oprot.writeMessageEnd();
        // Flushes so the buffered reply reaches the client before process returns.
        oprot.getTransport().flush();
      } else {
        // Skips the unread argument struct so that readMessageEnd and the next message start in
        // the right place.
        TProtocolUtil.skip(iprot, TType.STRUCT);
        iprot.readMessageEnd();
        // The exception reply uses the unknown name as given and the original seqid.
        TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
        oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
        x.write(oprot);
        oprot.writeMessageEnd();
        oprot.getTransport().flush();
      }
      // true is returned after any handled name, unknown ones included.
      return true;
    } catch (TProtocolException e) {
      // A protocol error during reading still ends the message and answers with a PROTOCOL_ERROR
      // exception that carries the error text. The method then falls through and returns false.
      iprot.readMessageEnd();
      TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
      oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
      x.write(oprot);
      oprot.writeMessageEnd();
      oprot.getTransport().flush();
    }
    return false;
  }
}
