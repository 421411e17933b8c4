/*
 * Serves one Thrift request for each call to process. It reads the message header, picks a branch
 * by method name, decodes the argument struct, calls the matching method on the handler, and
 * writes a REPLY message with the request's sequence id. Each branch follows the same order: read
 * the arguments, call readMessageEnd, call the handler, write the result struct, flush the
 * transport, and return true. An unknown name gets an UNKNOWN_METHOD exception reply. A
 * TProtocolException raised inside the try block gets a PROTOCOL_ERROR reply and a false return.
 */
package discovery.rpc;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class RemoteServiceProcessor<I extends RemoteServiceApi> implements TProcessor {
    /**
     * Read on every dispatch, so each branch calls whatever handler the field holds at that
     * moment.
     */
    public RemoteServiceApi handler;

    public RemoteServiceProcessor(RemoteServiceApi handler) {
        this.handler = handler;
    }

    @Override
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {

        // The sequence id is kept so that every reply, including an exception reply, carries the
        // same id as the request. For example, a request with seqid 7 gets a reply with seqid 7.
        TMessage msg = iprot.readMessageBegin();
        int seqid = msg.seqid;

        try {
            // Names must match exactly, with case counting. Each branch ends in a return, so at
            // most one branch handles a message.
            if (msg.name.equals("getFullDeviceInfo")) {
                // The call takes no arguments; any fields sent are skipped.
                iprot.readStructBegin();
                while (true) {
                    byte type = iprot.readFieldBegin().type;
                    if (type == TType.STOP) {
                        break;
                    }
                    TProtocolUtil.skip(iprot, type);
                    iprot.readFieldEnd();
                }
                iprot.readStructEnd();
                iprot.readMessageEnd();
                // A new result holder is created for each call, so no result carries over between
                // requests.
                DeviceResult result = new DeviceResult();
                result.success = handler.getFullDeviceInfo();
                oprot.writeMessageBegin(new TMessage("getFullDeviceInfo", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("getFullDeviceInfo_result"));
                // A null result from the handler leaves out the success field. The reply is then
                // an empty struct, not a null struct.
                if (result.success != null) {
                    oprot.writeFieldBegin(DeviceResult.successField);
                    result.success.write(oprot);
                    oprot.writeFieldEnd();
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                // Flushing pushes the reply out through the transport before process returns, so
                // the client does not wait on buffered bytes.
                oprot.getTransport().flush();
                return true;
            }
            // args.read consumes the whole argument struct before the handler runs. The handler
            // returns nothing, so the reply struct holds only the stop marker.
            if (msg.name.equals("registerUserListener")) {
                ListenerRegistration args = new ListenerRegistration();
                args.read(iprot);
                iprot.readMessageEnd();
                handler.registerUserListener(args.listener, args.returnUserInfo);
                oprot.writeMessageBegin(new TMessage("registerUserListener", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("registerUserListener_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            if (msg.name.equals("deregisterUserListener")) {
                DeregisterUserListenerArgs args = new DeregisterUserListenerArgs();
                iprot.readStructBegin();
                while (true) {
                    TField field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        break;
                    }
                    // Only field 1 with type STRUCT is decoded. A missing or mistyped field 1
                    // leaves listener null when it is passed to the handler. A repeated field 1
                    // builds a new Listener each time, so the last one wins.
                    if (field.id == 1 && field.type == TType.STRUCT) {
                        args.listener = new Listener();
                        args.listener.read(iprot);
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    iprot.readFieldEnd();
                }
                iprot.readStructEnd();
                iprot.readMessageEnd();
                handler.deregisterUserListener(args.listener);
                oprot.writeMessageBegin(new TMessage("deregisterUserListener", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("deregisterUserListener_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            if (msg.name.equals("getCurrentUserInfo")) {
                ReturnUserinfoFlag args = new ReturnUserinfoFlag();
                iprot.readStructBegin();
                while (true) {
                    TField field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        break;
                    }
                    // setFlags[0] records that field 1 actually arrived. Without it, the handler gets
                    // returnUserinfo's default value.
                    if (field.id == 1 && field.type == TType.BOOL) {
                        // If field 1 is missing or is not a BOOL, returnUserinfo keeps whatever
                        // ReturnUserinfoFlag holds on construction.
                        args.returnUserinfo = iprot.readBool();
                        args.setFlags[0] = true;
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    iprot.readFieldEnd();
                }
                iprot.readStructEnd();
                iprot.readMessageEnd();
                SuccessResult result = new SuccessResult();
                // The handler's returned value is written as field 0 only when it is non-null.
                result.success = handler.getCurrentUserInfo(args.returnUserinfo);
                oprot.writeMessageBegin(new TMessage("getCurrentUserInfo", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("getCurrentUserInfo_result"));
                if (result.success != null) {
                    oprot.writeFieldBegin(SuccessResult.successField);
                    result.success.write(oprot);
                    oprot.writeFieldEnd();
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            if (msg.name.equals("getLocalService")) {
                GetLocalServiceArgs args = new GetLocalServiceArgs();
                iprot.readStructBegin();
                while (true) {
                    TField field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        break;
                    }
                    // A missing or mistyped field 1 leaves sid null for the handler.
                    if (field.id == 1 && field.type == TType.STRING) {
                        args.sid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    iprot.readFieldEnd();
                }
                iprot.readStructEnd();
                iprot.readMessageEnd();
                GetLocalServiceResult result = new GetLocalServiceResult();
                result.success = handler.getLocalService(args.sid);
                oprot.writeMessageBegin(new TMessage("getLocalService", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("getLocalService_result"));
                if (result.success != null) {
                    oprot.writeFieldBegin(GetLocalServiceResult.SUCCESS_FIELD);
                    result.success.write(oprot);
                    oprot.writeFieldEnd();
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            if (msg.name.equals("getDeviceServices")) {
                // The call takes no arguments; any fields sent are skipped.
                iprot.readStructBegin();
                while (true) {
                    byte type = iprot.readFieldBegin().type;
                    if (type == TType.STOP) {
                        break;
                    }
                    TProtocolUtil.skip(iprot, type);
                    iprot.readFieldEnd();
                }
                iprot.readStructEnd();
                iprot.readMessageEnd();
                GetDeviceServicesResult result = new GetDeviceServicesResult();
                result.success = handler.getDeviceServices();
                oprot.writeMessageBegin(new TMessage("getDeviceServices", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("getDeviceServices_result"));
                if (result.success != null) {
                    oprot.writeFieldBegin(GetDeviceServicesResult.successField);
                    result.success.write(oprot);
                    oprot.writeFieldEnd();
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            // The argument struct is decoded by ExchangeDeviceServicesArgs.read. Either argument
            // can be null if its field was missing or mistyped.
            if (msg.name.equals("exchangeDeviceServices")) {
                ExchangeDeviceServicesArgs args = new ExchangeDeviceServicesArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                ExchangeDeviceServicesResult result = new ExchangeDeviceServicesResult();
                // Both decoded arguments go to the handler, and its DeviceServiceList becomes the
                // reply's success field.
                result.success = handler.exchangeDeviceServices(args.deviceServices, args.explorerId);
                oprot.writeMessageBegin(new TMessage("exchangeDeviceServices", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("exchangeDeviceServices_result"));
                if (result.success != null) {
                    oprot.writeFieldBegin(ExchangeDeviceServicesResult.SUCCESS_FIELD_DESC);
                    result.success.write(oprot);
                    oprot.writeFieldEnd();
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            if (msg.name.equals("getDeviceServicesBySid")) {
                SidHolder args = new SidHolder();
                iprot.readStructBegin();
                while (true) {
                    TField field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        break;
                    }
                    // Decodes its argument the same way as getLocalService: only a STRING in field
                    // 1 is taken, and any other field is skipped.
                    if (field.id == 1 && field.type == TType.STRING) {
                        args.sid = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    iprot.readFieldEnd();
                }
                iprot.readStructEnd();
                iprot.readMessageEnd();
                GetDeviceServicesBySidResult result = new GetDeviceServicesBySidResult();
                result.success = handler.getDeviceServicesBySid(args.sid);
                oprot.writeMessageBegin(new TMessage("getDeviceServicesBySid", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("getDeviceServicesBySid_result"));
                if (result.success != null) {
                    oprot.writeFieldBegin(GetDeviceServicesBySidResult.successField);
                    result.success.write(oprot);
                    oprot.writeFieldEnd();
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            // This call and remoteServicesLost share the same shape. A decoder class reads the
            // struct, a three-argument handler call follows, and the reply is empty.
            if (msg.name.equals("remoteServicesFound")) {
                RemoteServicesFoundArgs args = new RemoteServicesFoundArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                handler.remoteServicesFound(args.remoteDevice, args.serviceDescriptions, args.explorerId);
                oprot.writeMessageBegin(new TMessage("remoteServicesFound", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("remoteServicesFound_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            if (msg.name.equals("remoteServicesLost")) {
                RemoteServicesLostArgs args = new RemoteServicesLostArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                handler.remoteServicesLost(args.remoteDevice, args.serviceDescriptions, args.explorerId);
                oprot.writeMessageBegin(new TMessage("remoteServicesLost", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("remoteServicesLost_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            if (msg.name.equals("getDataExporterFor")) {
                DataProviderArgs args = new DataProviderArgs();
                iprot.readStructBegin();
                while (true) {
                    TField field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        break;
                    }
                    // Only field 1 as a STRING sets dataProvider. Anything else is skipped, so the
                    // handler may receive the value the holder was created with.
                    if (field.id == 1 && field.type == TType.STRING) {
                        args.dataProvider = iprot.readString();
                    } else {
                        TProtocolUtil.skip(iprot, field.type);
                    }
                    iprot.readFieldEnd();
                }
                iprot.readStructEnd();
                iprot.readMessageEnd();
                ListenerResult result = new ListenerResult();
                result.success = handler.getDataExporterFor(args.dataProvider);
                oprot.writeMessageBegin(new TMessage("getDataExporterFor", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("getDataExporterFor_result"));
                if (result.success != null) {
                    oprot.writeFieldBegin(ListenerResult.successField);
                    result.success.write(oprot);
                    oprot.writeFieldEnd();
                }
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                return true;
            }
            // Skipping the whole argument struct as one STRUCT consumes the unread arguments of an
            // unknown call, which keeps the stream in step for later messages.
            TProtocolUtil.skip(iprot, TType.STRUCT);
            iprot.readMessageEnd();
            TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
            // The exception reply keeps the request's name and sequence id, so the client can
            // match it to its call.
            oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            // Returns true because an unknown method name still gets a complete reply.
            return true;
        } catch (TProtocolException e) {
            // Finishes reading the request message before the error reply is written.
            iprot.readMessageEnd();
            TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
            oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            // Returns false so the caller can tell that this request failed at the protocol level.
            return false;
        }
    }
}
