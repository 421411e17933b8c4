/*
 * Implements RemoteServiceApi as a blocking Thrift client. Each method writes one CALL message
 * with its arguments, flushes the output transport, and then reads and decodes the reply from the
 * input protocol. Replies are matched through seqId, which all methods share, so calls on one
 * client must run one after another. An exception reply is rethrown, and a mismatched sequence id
 * raises BAD_SEQUENCE_ID. A value-returning call raises MISSING_RESULT when field 0 is absent.
 * ClientFactory builds instances from one protocol or from two.
 */
package discovery.rpc;

import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

import app.util.thrift.helpers.ThriftArgsWriter;
import lombok.SneakyThrows;

public class RemoteServiceClient extends TServiceClient implements RemoteServiceApi {

  /**
   * Both protocols go to TServiceClient and are also kept in the public fields below, which every
   * method here uses directly; ClientFactory.getClient(prot) passes the same protocol as both.
   */
  public RemoteServiceClient(TProtocol iprot, TProtocol oprot) {
    super(iprot, oprot);
    inputProtocol = iprot;
    outputProtocol = oprot;
  }

  public TProtocol inputProtocol;
  public TProtocol outputProtocol;
  /**
   * Starts at 0 and each call pre-increments it before sending, so the first call sends 1 and its
   * reply must carry seqid 1, the second sends 2, and so on.
   */
  public int seqId;

  /**
   * Getters for the internal protocols.
   */
  @Override
  public TProtocol getInputProtocol() {
    return this.inputProtocol;
  }

  @Override
  public TProtocol getOutputProtocol() {
    return this.outputProtocol;
  }

  /**
   * Sends a listener and the returnUserInfo flag. The reply carries no value, so a successful reply
   * is just an empty result struct.
   */
  @Override
  @SneakyThrows
  public void registerUserListener(Listener listener, boolean returnUserInfo) {
    // The incremented seqId goes into the CALL header and is compared with the reply's seqid once
    // the reply is read; a CALL always waits for a reply.
    outputProtocol.writeMessageBegin(new TMessage("registerUserListener", TMessageType.CALL, ++seqId));
    // The args object only holds the values; its fields are written one by one below, using the
    // field descriptors it declares.
    ListenerRegistration args = new ListenerRegistration(listener, returnUserInfo);
    ThriftArgsWriter.writeStructBegin("registerUserListener_args", outputProtocol);
    // A null listener is left out of the message entirely. returnUserInfo is a primitive and is
    // always written.
    if (args.listener != null) {
      outputProtocol.writeFieldBegin(ListenerRegistration.LISTENER_FIELD);
      args.listener.write(outputProtocol);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldBegin(ListenerRegistration.RETURN_USER_INFO_FIELD);
    outputProtocol.writeBool(args.returnUserInfo);
    outputProtocol.writeFieldEnd();
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    // Flushing sends the buffered request; the read that follows blocks on the input protocol
    // until the reply arrives.
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    // The exception check comes before the sequence check, so a server exception is rethrown
    // whatever its seqid, after readMessageEnd has consumed the rest of the message.
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    // Any other reply must echo the id just sent; for example, a reply with seqid 4 to call 5
    // raises BAD_SEQUENCE_ID.
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "registerUserListener failed: out of sequence response");
    }
    // Void result: every field is skipped.
    inputProtocol.readStructBegin();
    while (true) {
      byte type = inputProtocol.readFieldBegin().type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        return;
      }
      TProtocolUtil.skip(inputProtocol, type);
      inputProtocol.readFieldEnd();
    }
  }

  /**
   * Sends returnUserInfo, which is always written, and returns the struct found in field 0 of the
   * reply. A reply without it raises MISSING_RESULT, so this never returns null.
   */
  @Override
  @SneakyThrows
  public DiscoveryResult getCurrentUserInfo(boolean returnUserInfo) {
    outputProtocol.writeMessageBegin(new TMessage("getCurrentUserInfo", TMessageType.CALL, ++seqId));
    ReturnUserinfoFlag args = new ReturnUserinfoFlag(returnUserInfo);
    ThriftArgsWriter.writeStructBegin("getCurrentUserInfo_args", outputProtocol);
    outputProtocol.writeFieldBegin(ReturnUserinfoFlag.returnUserinfoField);
    outputProtocol.writeBool(args.returnUserinfo);
    outputProtocol.writeFieldEnd();
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getCurrentUserInfo failed: out of sequence response");
    }
    // The holder's success stays null unless a field 0 of struct type 12 arrives; the loop reads
    // fields until type 0, the STOP marker.
    SuccessResult result = new SuccessResult();
    inputProtocol.readStructBegin();
    while (true) {
      TField field = inputProtocol.readFieldBegin();
      byte type = field.type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        DiscoveryResult success = result.success;
        // Example: if field 0 arrives with a list type, the else branch skips it, success is still
        // null here, and the call fails.
        if (success == null) {
          throw new TApplicationException(TApplicationException.MISSING_RESULT, "getCurrentUserInfo failed: unknown result");
        }
        return success;
      }
      // Field 0 carries the return value as a struct.
      if (field.id != 0) {
        // Fields with other ids are skipped, so extra fields in the reply are tolerated.
        TProtocolUtil.skip(inputProtocol, type);
      } else if (type == 12) {
        (result.success = new DiscoveryResult()).read(inputProtocol);
      } else {
        TProtocolUtil.skip(inputProtocol, type);
      }
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public DeviceServiceList getDeviceServices() {
    outputProtocol.writeMessageBegin(new TMessage("getDeviceServices", TMessageType.CALL, ++seqId));
    // The arguments struct has no fields, so it is written with ThriftArgsWriter.writeEmptyStruct
    // instead of the begin, stop and end sequence that the other calls spell out.
    ThriftArgsWriter.writeEmptyStruct("getDeviceServices_args", outputProtocol);
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceServices failed: out of sequence response");
    }
    // Decoding follows the same field-0 struct rule as getCurrentUserInfo, with a
    // DeviceServiceList as the payload.
    GetDeviceServicesResult result = new GetDeviceServicesResult();
    inputProtocol.readStructBegin();
    while (true) {
      TField field = inputProtocol.readFieldBegin();
      byte type = field.type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        DeviceServiceList success = result.success;
        // A reply without a struct in field 0 ends in MISSING_RESULT, so callers never receive
        // null.
        if (success == null) {
          throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceServices failed: unknown result");
        }
        return success;
      }
      if (field.id != 0) {
        TProtocolUtil.skip(inputProtocol, type);
      } else if (type == 12) {
        (result.success = new DeviceServiceList()).read(inputProtocol);
      } else {
        TProtocolUtil.skip(inputProtocol, type);
      }
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public void remoteServicesFound(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
    outputProtocol.writeMessageBegin(new TMessage("remoteServicesFound", TMessageType.CALL, ++seqId));
    // Each of the three arguments can be null, and a null argument is left out of the message, so
    // the server sees an absent field rather than an empty value.
    RemoteServicesFoundArgs args = new RemoteServicesFoundArgs(remoteDevice, serviceDescriptions, explorerId);
    ThriftArgsWriter.writeStructBegin("remoteServicesFound_args", outputProtocol);
    if (args.remoteDevice != null) {
      outputProtocol.writeFieldBegin(RemoteServicesFoundArgs.REMOTE_DEVICE_FIELD);
      args.remoteDevice.write(outputProtocol);
      outputProtocol.writeFieldEnd();
    }
    if (args.serviceDescriptions != null) {
      outputProtocol.writeFieldBegin(RemoteServicesFoundArgs.SERVICE_DESCRIPTIONS_FIELD);
      // The list header declares element type 12 and the current size, and one Description.write
      // follows per element, so the list must hold no null elements and must not change while it
      // is written.
      outputProtocol.writeListBegin(new TList((byte) 12, args.serviceDescriptions.size()));
      for (Description description : args.serviceDescriptions) {
        description.write(outputProtocol);
      }
      outputProtocol.writeListEnd();
      outputProtocol.writeFieldEnd();
    }
    if (args.explorerId != null) {
      outputProtocol.writeFieldBegin(RemoteServicesFoundArgs.EXPLORER_ID_FIELD);
      outputProtocol.writeString(args.explorerId);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "remoteServicesFound failed: out of sequence response");
    }
    // The reply carries no value; any fields it has are skipped until STOP.
    inputProtocol.readStructBegin();
    while (true) {
      byte type = inputProtocol.readFieldBegin().type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        return;
      }
      TProtocolUtil.skip(inputProtocol, type);
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public Description getLocalService(String sid) {
    outputProtocol.writeMessageBegin(new TMessage("getLocalService", TMessageType.CALL, ++seqId));
    // sid is omitted from the message when it is null.
    GetLocalServiceArgs args = new GetLocalServiceArgs(sid);
    ThriftArgsWriter.writeStructBegin("getLocalService_args", outputProtocol);
    if (args.sid != null) {
      outputProtocol.writeFieldBegin(GetLocalServiceArgs.sidField);
      outputProtocol.writeString(args.sid);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getLocalService failed: out of sequence response");
    }
    // Only a struct in field 0 is decoded, into a new Description.
    GetLocalServiceResult result = new GetLocalServiceResult();
    inputProtocol.readStructBegin();
    while (true) {
      TField field = inputProtocol.readFieldBegin();
      byte type = field.type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        Description success = result.success;
        // Never returns null; a reply without that struct raises MISSING_RESULT.
        if (success == null) {
          throw new TApplicationException(TApplicationException.MISSING_RESULT, "getLocalService failed: unknown result");
        }
        return success;
      }
      if (field.id != 0) {
        TProtocolUtil.skip(inputProtocol, type);
      } else if (type == 12) {
        (result.success = new Description()).read(inputProtocol);
      } else {
        TProtocolUtil.skip(inputProtocol, type);
      }
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public DeviceServiceList getDeviceServicesBySid(String sid) {
    outputProtocol.writeMessageBegin(new TMessage("getDeviceServicesBySid", TMessageType.CALL, ++seqId));
    // The wire shape matches getLocalService, a single optional sid string, but it goes under a
    // different method name and gets a DeviceServiceList reply.
    SidHolder args = new SidHolder(sid);
    ThriftArgsWriter.writeStructBegin("getDeviceServicesBySid_args", outputProtocol);
    if (args.sid != null) {
      outputProtocol.writeFieldBegin(SidHolder.sidField);
      outputProtocol.writeString(args.sid);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDeviceServicesBySid failed: out of sequence response");
    }
    GetDeviceServicesBySidResult result = new GetDeviceServicesBySidResult();
    inputProtocol.readStructBegin();
    while (true) {
      TField field = inputProtocol.readFieldBegin();
      byte type = field.type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        DeviceServiceList success = result.success;
        // As in the other lookups, a missing field 0 raises MISSING_RESULT instead of returning
        // null.
        if (success == null) {
          throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDeviceServicesBySid failed: unknown result");
        }
        return success;
      }
      if (field.id != 0) {
        TProtocolUtil.skip(inputProtocol, type);
      } else if (type == 12) {
        (result.success = new DeviceServiceList()).read(inputProtocol);
      } else {
        TProtocolUtil.skip(inputProtocol, type);
      }
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public DeviceServiceList exchangeDeviceServices(DeviceServiceList deviceServices, String explorerId) {
    // Unlike the interface, this override declares no TException; @SneakyThrows still lets
    // protocol and application exceptions escape.
    outputProtocol.writeMessageBegin(new TMessage("exchangeDeviceServices", TMessageType.CALL, ++seqId));
    ExchangeDeviceServicesArgs args = new ExchangeDeviceServicesArgs(deviceServices, explorerId);
    ThriftArgsWriter.writeStructBegin("exchangeDeviceServices_args", outputProtocol);
    // The outgoing DeviceServiceList is written as a nested struct and explorerId as a string,
    // each only when it is non-null.
    if (args.deviceServices != null) {
      outputProtocol.writeFieldBegin(ExchangeDeviceServicesArgs.DEVICE_SERVICES_FIELD_DESC);
      args.deviceServices.write(outputProtocol);
      outputProtocol.writeFieldEnd();
    }
    if (args.explorerId != null) {
      outputProtocol.writeFieldBegin(ExchangeDeviceServicesArgs.EXPLORER_ID_FIELD_DESC);
      outputProtocol.writeString(args.explorerId);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "exchangeDeviceServices failed: out of sequence response");
    }
    // The reply is a separate DeviceServiceList decoded from field 0, not the list that was sent.
    ExchangeDeviceServicesResult result = new ExchangeDeviceServicesResult();
    inputProtocol.readStructBegin();
    while (true) {
      TField field = inputProtocol.readFieldBegin();
      byte type = field.type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        DeviceServiceList success = result.success;
        if (success == null) {
          throw new TApplicationException(TApplicationException.MISSING_RESULT, "exchangeDeviceServices failed: unknown result");
        }
        return success;
      }
      if (field.id != 0) {
        TProtocolUtil.skip(inputProtocol, type);
      } else if (type == 12) {
        (result.success = new DeviceServiceList()).read(inputProtocol);
      } else {
        TProtocolUtil.skip(inputProtocol, type);
      }
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public void remoteServicesLost(Device remoteDevice, List<Description> serviceDescriptions, String explorerId) {
    // Uses the same argument layout and void reply as remoteServicesFound, sent under the
    // remoteServicesLost method name.
    outputProtocol.writeMessageBegin(new TMessage("remoteServicesLost", TMessageType.CALL, ++seqId));
    RemoteServicesLostArgs args = new RemoteServicesLostArgs(remoteDevice, serviceDescriptions, explorerId);
    ThriftArgsWriter.writeStructBegin("remoteServicesLost_args", outputProtocol);
    if (args.remoteDevice != null) {
      outputProtocol.writeFieldBegin(RemoteServicesLostArgs.REMOTE_DEVICE_FIELD);
      args.remoteDevice.write(outputProtocol);
      outputProtocol.writeFieldEnd();
    }
    if (args.serviceDescriptions != null) {
      outputProtocol.writeFieldBegin(RemoteServicesLostArgs.SERVICE_DESCRIPTIONS_FIELD);
      // Element type 12 and the list size are written first, then each Description in iteration
      // order.
      outputProtocol.writeListBegin(new TList((byte) 12, args.serviceDescriptions.size()));
      for (Description description : args.serviceDescriptions) {
        description.write(outputProtocol);
      }
      outputProtocol.writeListEnd();
      outputProtocol.writeFieldEnd();
    }
    if (args.explorerId != null) {
      outputProtocol.writeFieldBegin(RemoteServicesLostArgs.EXPLORER_ID_FIELD);
      outputProtocol.writeString(args.explorerId);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "remoteServicesLost failed: out of sequence response");
    }
    // Only the STOP marker ends the loop; every field in the reply is skipped.
    inputProtocol.readStructBegin();
    while (true) {
      byte type = inputProtocol.readFieldBegin().type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        return;
      }
      TProtocolUtil.skip(inputProtocol, type);
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public void deregisterUserListener(Listener listener) {
    outputProtocol.writeMessageBegin(new TMessage("deregisterUserListener", TMessageType.CALL, ++seqId));
    DeregisterUserListenerArgs args = new DeregisterUserListenerArgs(listener);
    ThriftArgsWriter.writeStructBegin("deregisterUserListener_args", outputProtocol);
    // A null listener produces an arguments struct with no fields.
    if (args.listener != null) {
      outputProtocol.writeFieldBegin(DeregisterUserListenerArgs.LISTENER_FIELD_DESC);
      args.listener.write(outputProtocol);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "deregisterUserListener failed: out of sequence response");
    }
    inputProtocol.readStructBegin();
    while (true) {
      byte type = inputProtocol.readFieldBegin().type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        return;
      }
      TProtocolUtil.skip(inputProtocol, type);
      inputProtocol.readFieldEnd();
    }
  }

  /**
   * Sends dataProvider, omitted when null, and returns the Listener from field 0 of the reply. The
   * result is never null.
   */
  @Override
  @SneakyThrows
  public Listener getDataExporterFor(String dataProvider) {
    // The reply decoding below mirrors the other value-returning calls, with a Listener as the
    // field-0 struct.
    outputProtocol.writeMessageBegin(new TMessage("getDataExporterFor", TMessageType.CALL, ++seqId));
    DataProviderArgs args = new DataProviderArgs(dataProvider);
    ThriftArgsWriter.writeStructBegin("getDataExporterFor_args", outputProtocol);
    if (args.dataProvider != null) {
      outputProtocol.writeFieldBegin(DataProviderArgs.dataProviderField);
      outputProtocol.writeString(args.dataProvider);
      outputProtocol.writeFieldEnd();
    }
    outputProtocol.writeFieldStop();
    outputProtocol.writeStructEnd();
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDataExporterFor failed: out of sequence response");
    }
    ListenerResult result = new ListenerResult();
    inputProtocol.readStructBegin();
    while (true) {
      TField field = inputProtocol.readFieldBegin();
      byte type = field.type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        Listener success = result.success;
        if (success == null) {
          throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDataExporterFor failed: unknown result");
        }
        return success;
      }
      if (field.id != 0) {
        TProtocolUtil.skip(inputProtocol, type);
      } else if (type == 12) {
        (result.success = new Listener()).read(inputProtocol);
      } else {
        TProtocolUtil.skip(inputProtocol, type);
      }
      inputProtocol.readFieldEnd();
    }
  }

  @Override
  @SneakyThrows
  public Device getFullDeviceInfo() {
    outputProtocol.writeMessageBegin(new TMessage("getFullDeviceInfo", TMessageType.CALL, ++seqId));
    // This call takes no arguments, so like getDeviceServices it sends an empty arguments struct.
    ThriftArgsWriter.writeEmptyStruct("getFullDeviceInfo_args", outputProtocol);
    outputProtocol.writeMessageEnd();
    outputProtocol.getTransport().flush();
    TMessage msg = inputProtocol.readMessageBegin();
    if (msg.type == TMessageType.EXCEPTION) {
      TApplicationException x = TApplicationException.read(inputProtocol);
      inputProtocol.readMessageEnd();
      throw x;
    }
    if (msg.seqid != seqId) {
      throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getFullDeviceInfo failed: out of sequence response");
    }
    // Field 0 must hold a struct, which is decoded as a Device; other fields and types are
    // skipped.
    DeviceResult result = new DeviceResult();
    inputProtocol.readStructBegin();
    while (true) {
      TField field = inputProtocol.readFieldBegin();
      byte type = field.type;
      if (type == 0) {
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        Device success = result.success;
        // Reaching STOP without that struct raises MISSING_RESULT.
        if (success == null) {
          throw new TApplicationException(TApplicationException.MISSING_RESULT, "getFullDeviceInfo failed: unknown result");
        }
        return success;
      }
      if (field.id != 0) {
        TProtocolUtil.skip(inputProtocol, type);
      } else if (type == 12) {
        (result.success = new Device()).read(inputProtocol);
      } else {
        TProtocolUtil.skip(inputProtocol, type);
      }
      inputProtocol.readFieldEnd();
    }
  }

  /**
   * Each getClient call returns a new client, with its own seqId starting at 0.
   */
  public static class ClientFactory implements TServiceClientFactory<RemoteServiceClient> {
    public ClientFactory() {
    }

    @Override
    public RemoteServiceClient getClient(TProtocol prot) {
      // The same protocol object is used both to write requests and to read replies.
      return new RemoteServiceClient(prot, prot);
    }

    @Override
    public RemoteServiceClient getClient(TProtocol iprot, TProtocol oprot) {
      // Replies are read from iprot and requests are written to oprot, in the constructor's
      // argument order.
      return new RemoteServiceClient(iprot, oprot);
    }
  }

}
