/*
 * Implements a blocking Thrift RPC client for a device and service discovery interface. Each
 * method writes one CALL message on the output protocol, flushes it, then reads and decodes the
 * matching reply from the input protocol before it returns. The method name, the argument struct
 * and reply field 0 make up the wire contract with the server. All methods share the two protocol
 * fields and the requestSeqId counter, which each call bumps once and checks against the reply, so
 * calls on one instance must not overlap. A nested factory builds instances for
 * TServiceClientFactory users.
 */
package discovery.rpc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.thrift.helpers.ThriftArgsWriter;
import lombok.SneakyThrows;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

/**
 * Both protocols are handed to the TServiceClient superclass and also kept in this class's own
 * fields. Every method below reads and writes only through these fields, so they must wrap a
 * connected transport before any call.
 */
public class ExplorerServiceClient extends TServiceClient implements DeviceServiceIface {

    /**
     * Protocol that replies are read from. It is public and mutable, so reassigning it changes
     * where every later reply is read and what getInputProtocol returns.
     */
    public TProtocol inputProtocol;
    /**
     * Protocol that requests are written to and whose transport is flushed after each message.
     * Reassigning it redirects every later request.
     */
    public TProtocol outputProtocol;
    /**
     * Last sequence id sent. It starts at 0, so the first call on a new client sends 1. Each call
     * preincrements it before writing and compares the reply against it, so nothing may change it
     * between a call's write and its read. Past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE,
     * and the match still holds because both sides come from this field.
     */
    public int requestSeqId;

    /**
     * The two protocols may be the same object, which is what the single-argument factory method
     * passes. No transport is opened here, so opening and closing it is the caller's job.
     */
    public ExplorerServiceClient(TProtocol p, TProtocol op) {
        super(p, op);
        this.inputProtocol = p;
        this.outputProtocol = op;
    }

    @Override
    @SneakyThrows
    public List<Device> getDevicesAndAllExplorerRoutes() {
        // A preincrement, so the snapshot and the field both hold the new id. On a fresh client
        // this is 1.
        int seqIdSnapshot = ++this.requestSeqId;
        // The message name must match the server's handler name exactly. The sequence id lets the
        // reply be paired with this request.
        outputProtocol.writeMessageBegin(new TMessage("getDevicesAndAllExplorerRoutes", TMessageType.CALL, seqIdSnapshot));

        // args
        ThriftArgsWriter.writeEmptyStruct("getDevicesAndAllExplorerRoutes_args", outputProtocol);

        //done
        outputProtocol.writeMessageEnd();
        // Without the flush, the buffered request may not reach the server, and the read below
        // would wait for a reply that never comes.
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        // A server-side failure arrives as an EXCEPTION message whose body is a
        // TApplicationException. This check runs before the sequence check, so such an exception
        // is thrown even when its id does not match.
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            // The message end is consumed before throwing, so the input is positioned after this
            // reply.
            inputProtocol.readMessageEnd();
            throw x;
        }
        // Compares against the field rather than the snapshot; the two agree only while calls on
        // this client do not overlap. A reply carrying seqid 4 when 5 was sent stops here with
        // BAD_SEQUENCE_ID before any of its body is parsed.
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDevicesAndAllExplorerRoutes failed: out of sequence response");
        }

        // creating the container to store the result
        GetDevicesAndAllExplorerRoutesResult result = new GetDevicesAndAllExplorerRoutesResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        // Reads fields until the STOP marker. Fields may arrive in any order, and unknown ids are
        // skipped, so extra reply fields do not break decoding.
        while (true) {
            // Each iteration reads one field header, which gives the field's type and id.
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            // Field id 0 is the return-value slot of the reply struct.
            switch (field.id) {
                case 0:
                    // Only a LIST is decoded. A field 0 of any other type is skipped, which leaves
                    // devices null and ends in MISSING_RESULT.
                    if (field.type == TType.LIST) {
                        TList tmpList = inputProtocol.readListBegin();
                        // The list is presized from the element count that the list header gives.
                        result.devices = new ArrayList<Device>(tmpList.size);
                        int count = tmpList.size;
                        // The post-decrement runs the body exactly size times. With size 3, count
                        // tests as 3, 2 and 1, then stops at 0 and ends at -1. A size of 0 gives
                        // an empty list, which is non-null and so is returned rather than reported
                        // as missing.
                        while (count-- > 0) {
                            Device tmp = new Device();
                            // Each Device decodes its own nested struct from the same input
                            // protocol, which moves the read position past it.
                            tmp.read(inputProtocol);
                            result.devices.add(tmp);
                        }
                        // Closes the list so the next field header is read from the right place.
                        inputProtocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    // Any id other than 0 is skipped according to its declared type, nested
                    // containers included.
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            // readFieldEnd follows every non-STOP field, skipped ones included, so begin and end
            // calls stay paired.
            inputProtocol.readFieldEnd();
        }
        // Ends the reply struct after the STOP marker.
        inputProtocol.readStructEnd();
        // The result is checked only after the message end, so even a missing value is reported
        // with the stream already past this reply.
        inputProtocol.readMessageEnd();
        List<Device> returnedValue = result.devices;
        // Null here means field 0 never arrived as a list.
        if (returnedValue != null) {
            return returnedValue;
        }

        // MISSING_RESULT tells the caller the reply was well formed but carried no return value.
        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDevicesAndAllExplorerRoutes failed: unknown result");
    }

    /**
     * Sends a Description struct and a list of service names, each written only when non-null, and
     * expects an empty reply. It returns normally once that reply has been consumed.
     */
    @Override
    @SneakyThrows
    public void registerDataExporter(Description dataExporter, List<String> supportedServices) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("registerDataExporter", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DataExporterArgs arguments = new DataExporterArgs(dataExporter, supportedServices);

        // args
        TProtocol outProt = this.outputProtocol;
        // ThriftArgsWriter opens the named argument struct. Unlike the empty-struct calls, this
        // method writes the fields, the stop marker and the struct end itself, so all three must
        // follow.
        ThriftArgsWriter.writeStructBegin("registerDataExporter_args", outProt);
        // A null argument is left out of the struct entirely rather than sent as an empty value,
        // so the server sees that field as unset.
        if (arguments.dataExporter != null) {
            outProt.writeFieldBegin(DataExporterArgs.dataExporterField);
            // The Description writes its own contents into the open field.
            arguments.dataExporter.write(outProt);
            outProt.writeFieldEnd();
        }

        if (arguments.supportedServices != null) {
            outProt.writeFieldBegin(DataExporterArgs.supportedServicesField);
            {
                // The list header carries the element type and the count from size(). The loop
                // must write exactly that many strings for the reader to stay aligned. An empty
                // list sends a header with count 0 and no elements, which differs from null, where
                // the field is omitted.
                outProt.writeListBegin(new TList(TType.STRING, arguments.supportedServices.size()));
                Iterator<String> iterator = arguments.supportedServices.iterator();
                while (iterator.hasNext()) {
                    String supportedService = iterator.next();
                    outProt.writeString(supportedService);
                }
                outProt.writeListEnd();
            }
            outProt.writeFieldEnd();
        }

        // The stop marker ends the field list. Without it, the server would keep reading fields
        // from whatever bytes follow.
        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        // An out-of-sequence reply is rejected before its body is read.
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "registerDataExporter failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        // A void reply still arrives as a struct, and it must be read through its stop marker so
        // the input is left at the next message.
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            // No field is expected, so the switch has only a default case and every field is
            // skipped.
            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        // Returns only after the whole reply is consumed, so the next call starts at a message
        // boundary.
        return;
    }

    /**
     * Sends one Listener struct, omitted when null, and reads an empty reply.
     */
    @Override
    @SneakyThrows
    public void deregisterCallback(Listener listener) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("deregisterCallback", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DeregisterCallbackArgs arguments = new DeregisterCallbackArgs(listener);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("deregisterCallback_args", outProt);
        // The field descriptor comes from DeregisterCallbackArgs.callbackField, whose id and type
        // the server matches on. A null listener sends a struct holding only the stop marker.
        if (arguments.callback != null) {
            outProt.writeFieldBegin(DeregisterCallbackArgs.callbackField);
            arguments.callback.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        // Failures are handled in the same order as in every other call: an EXCEPTION reply is
        // thrown first, then a sequence mismatch is rejected as BAD_SEQUENCE_ID before any body is
        // read.
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "deregisterCallback failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        // Drains whatever fields the reply carries until STOP; none of them is kept.
        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Takes no arguments and returns the Description list from reply field 0, never null. An empty
     * list is a valid result.
     */
    @Override
    @SneakyThrows
    public List<Description> getLocalRegisteredServices() {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getLocalRegisteredServices", TMessageType.CALL, seqIdSnapshot));

        // args
        ThriftArgsWriter.writeEmptyStruct("getLocalRegisteredServices_args", outputProtocol);

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getLocalRegisteredServices failed: out of sequence response");
        }

        // creating the container to store the result
        GetLocalRegisteredServicesResult result = new GetLocalRegisteredServicesResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // A field 0 of a type other than LIST is skipped rather than rejected, so the
                    // method ends in MISSING_RESULT instead of a protocol error.
                    if (field.type == TType.LIST) {
                        TList tmpList = inputProtocol.readListBegin();
                        // This holder names the slot success. The list is allocated only when
                        // field 0 arrives, so null still means absent.
                        result.success = new ArrayList<Description>(tmpList.size);
                        int count = tmpList.size;
                        // Reads tmpList.size Description structs, and the list keeps them in wire
                        // order.
                        while (count-- > 0) {
                            Description tmp = new Description();
                            tmp.read(inputProtocol);
                            result.success.add(tmp);
                        }
                        inputProtocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        List<Description> returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getLocalRegisteredServices failed: unknown result");
    }

    /**
     * Sends the uuid string as the single argument, omitted when null, and returns the
     * ConnectionInfo struct from reply field 0.
     */
    @Override
    @SneakyThrows
    public ConnectionInfo getConnectionInfo(String uuid) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getConnectionInfo", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        GetConnectionInfo2Args arguments = new GetConnectionInfo2Args(uuid);

        // args
        TProtocol outProt = this.outputProtocol;
        // The struct is named getConnectionInfo_args, but its field is written with the descriptor
        // from GetConnectionInfo2Args, the same one getDevice and getConnectionInfo2 use.
        ThriftArgsWriter.writeStructBegin("getConnectionInfo_args", outProt);
        // A null uuid sends a struct with no fields.
        if (arguments.uuid != null) {
            outProt.writeFieldBegin(GetConnectionInfo2Args.uuidField);
            outProt.writeString(arguments.uuid);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getConnectionInfo failed: out of sequence response");
        }

        // creating the container to store the result
        GetConnectionInfoResult result = new GetConnectionInfoResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // A STRUCT in field 0 is decoded into a new ConnectionInfo. If field 0
                    // appeared twice, the second would replace the first.
                    if (field.type == TType.STRUCT) {
                        result.success = new ConnectionInfo();
                        result.success.read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        ConnectionInfo returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        // Reached when field 0 was absent or not a struct.
        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getConnectionInfo failed: unknown result");
    }

    /**
     * Sends the description struct and the transport list, each omitted when null. Returns the
     * Description in reply field 0 and never returns null.
     */
    @Override
    @SneakyThrows
    public Description registerService(Description description, List<String> internalTransports) {
        // The counter is bumped even if a later write throws, so the next call uses the following
        // id.
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("registerService", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        RegisterServiceArgs arguments = new RegisterServiceArgs(description, internalTransports);

        // args
        TProtocol outProt = this.outputProtocol;
        // Either argument may be null. With both null, the server receives only the stop marker.
        ThriftArgsWriter.writeStructBegin("registerService_args", outProt);
        if (arguments.description != null) {
            outProt.writeFieldBegin(RegisterServiceArgs.descriptionField);
            arguments.description.write(outProt);
            outProt.writeFieldEnd();
        }

        if (arguments.internalTransportsSupported != null) {
            outProt.writeFieldBegin(RegisterServiceArgs.internalTransportsSupportedField);
            {
                // Each transport name is written as a plain string in iteration order. The header
                // count is taken before iterating, so the list must not change while this loop
                // runs.
                outProt.writeListBegin(new TList(TType.STRING, arguments.internalTransportsSupported.size()));
                Iterator<String> iterator = arguments.internalTransportsSupported.iterator();
                while (iterator.hasNext()) {
                    String transport = iterator.next();
                    outProt.writeString(transport);
                }
                outProt.writeListEnd();
            }
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        // A reply whose sequence id is not the one just sent is rejected here.
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "registerService failed: out of sequence response");
        }

        // creating the container to store the result
        RegisterServiceResult result = new RegisterServiceResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // The returned Description is a new object decoded from the reply, not the
                    // description that was passed in.
                    if (field.type == TType.STRUCT) {
                        result.success = new Description();
                        result.success.read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        Description returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        throw new TApplicationException(TApplicationException.MISSING_RESULT, "registerService failed: unknown result");
    }

    /**
     * Sends a Description and an explorer id list, each optional, and reads an empty reply. It
     * returns nothing once that reply is consumed.
     */
    @Override
    @SneakyThrows
    public void search(Description description, List<String> explorerIds) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("search", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        ExplorerIdsArgs arguments = new ExplorerIdsArgs(description, explorerIds);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("search_args", outProt);
        // ExplorerIdsArgs keeps the description in a field named sd, and sdField gives its wire
        // id.
        if (arguments.sd != null) {
            outProt.writeFieldBegin(ExplorerIdsArgs.sdField);
            arguments.sd.write(outProt);
            outProt.writeFieldEnd();
        }

        if (arguments.explorerIds != null) {
            outProt.writeFieldBegin(ExplorerIdsArgs.explorerIdsField);
            {
                // An empty explorerIds list is still sent as a zero-length list. Passing null
                // instead leaves the field out.
                outProt.writeListBegin(new TList(TType.STRING, arguments.explorerIds.size()));
                Iterator<String> iterator = arguments.explorerIds.iterator();
                while (iterator.hasNext()) {
                    String explorerId = iterator.next();
                    outProt.writeString(explorerId);
                }
                outProt.writeListEnd();
            }
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "search failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            // Every reply field is skipped; only a correct end of message matters here.
            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Takes no arguments and returns one DeviceServiceList per list element, never null.
     */
    @Override
    @SneakyThrows
    public List<DeviceServiceList> getAllServices() {
        // Same request pattern with no arguments, so only the empty struct follows the message
        // header.
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getAllServices", TMessageType.CALL, seqIdSnapshot));

        // args
        ThriftArgsWriter.writeEmptyStruct("getAllServices_args", outputProtocol);

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getAllServices failed: out of sequence response");
        }

        // creating the container to store the result
        GetAllServicesResult result = new GetAllServicesResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // Each element is a DeviceServiceList struct decoded by its own read method.
                    if (field.type == TType.LIST) {
                        TList tmpList = inputProtocol.readListBegin();
                        result.success = new ArrayList<DeviceServiceList>(tmpList.size);
                        int count = tmpList.size;
                        // With a wire count of 0, the loop body never runs and an empty, non-null
                        // list is returned.
                        while (count-- > 0) {
                            DeviceServiceList tmp = new DeviceServiceList();
                            tmp.read(inputProtocol);
                            result.success.add(tmp);
                        }
                        inputProtocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        List<DeviceServiceList> returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        // Thrown when field 0 was absent or was not a list.
        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getAllServices failed: unknown result");
    }

    /**
     * Sends the Description to remove, omitted when null, and reads an empty reply.
     */
    @Override
    @SneakyThrows
    public void deregisterService(Description service) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("deregisterService", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DescriptionArgs arguments = new DescriptionArgs(service);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("deregisterService_args", outProt);
        // DescriptionArgs holds the service under the name description, and descriptionField gives
        // its wire id.
        if (arguments.description != null) {
            outProt.writeFieldBegin(DescriptionArgs.descriptionField);
            arguments.description.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "deregisterService failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            // No reply field is used, so all are skipped.
            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * The two string arguments are omitted when null. The three numeric fields are always written,
     * because primitives have no null; the server receives every value, 0 included. Returns the
     * Listener from reply field 0 or throws MISSING_RESULT.
     */
    @Override
    @SneakyThrows
    public Listener registerCallback(String cbIdPrefix, String internalTransport, int accessLevel, short version, int security) {
        // The five values go into RegisterCallbackArgs only to be read back field by field below.
        // The object is local and used for nothing else.
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("registerCallback", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        RegisterCallbackArgs arguments = new RegisterCallbackArgs(cbIdPrefix, internalTransport, accessLevel, version, security);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("registerCallback_args", outProt);
        // For strings, null means absent, so a null cbIdPrefix leaves that field unset.
        if (arguments.cbIdPrefix != null) {
            outProt.writeFieldBegin(RegisterCallbackArgs.CB_ID_PREFIX_FIELD_DESC);
            outProt.writeString(arguments.cbIdPrefix);
            outProt.writeFieldEnd();
        }

        // internalTransport follows the same rule and is omitted when null.
        if (arguments.internalTransport != null) {
            outProt.writeFieldBegin(RegisterCallbackArgs.INTERNAL_TRANSPORT_FIELD_DESC);
            outProt.writeString(arguments.internalTransport);
            outProt.writeFieldEnd();
        }

        // accessLevel goes out as a 32-bit integer, exactly as passed.
        outProt.writeFieldBegin(RegisterCallbackArgs.ACCESS_LEVEL_FIELD_DESC);
        outProt.writeI32(arguments.accessLevel);
        outProt.writeFieldEnd();

        // version is written as a 16-bit value to match the short parameter, so the server must
        // declare that field as i16 for it to be read rather than skipped.
        outProt.writeFieldBegin(RegisterCallbackArgs.VERSION_FIELD_DESC);
        outProt.writeI16(arguments.version);
        outProt.writeFieldEnd();

        // security is another 32-bit integer. The three numeric fields follow the two optional
        // strings in this fixed order.
        outProt.writeFieldBegin(RegisterCallbackArgs.SECURITY_FIELD_DESC);
        outProt.writeI32(arguments.security);
        outProt.writeFieldEnd();

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "registerCallback failed: out of sequence response");
        }

        // creating the container to store the result
        RegisterCallbackResult result = new RegisterCallbackResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // The Listener is decoded from the reply, so the caller gets a new object
                    // whose contents the server chose.
                    if (field.type == TType.STRUCT) {
                        result.success = new Listener();
                        result.success.read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        Listener returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        throw new TApplicationException(TApplicationException.MISSING_RESULT, "registerCallback failed: unknown result");
    }

    /**
     * Sends only the explorer id list and reads an empty reply. A null list sends an argument
     * struct with no fields.
     */
    @Override
    @SneakyThrows
    public void cancelSearch(List<String> explorerIds) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("cancelSearch", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        CancelSearchArgs arguments = new CancelSearchArgs(explorerIds);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("cancelSearch_args", outProt);
        if (arguments.explorerIds != null) {
            outProt.writeFieldBegin(CancelSearchArgs.explorerIdsField);
            {
                // The header count comes from size() and must equal the number of strings the loop
                // writes.
                outProt.writeListBegin(new TList(TType.STRING, arguments.explorerIds.size()));
                Iterator<String> iterator = arguments.explorerIds.iterator();
                while (iterator.hasNext()) {
                    String explorerId = iterator.next();
                    outProt.writeString(explorerId);
                }
                outProt.writeListEnd();
            }
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "cancelSearch failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        // Reads and discards the reply's fields until STOP.
        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Takes no arguments and returns the explorer ids from reply field 0 as plain strings.
     */
    @Override
    @SneakyThrows
    public List<String> getAvailableExplorers() {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getAvailableExplorers", TMessageType.CALL, seqIdSnapshot));

        // args
        ThriftArgsWriter.writeEmptyStruct("getAvailableExplorers_args", outputProtocol);

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getAvailableExplorers failed: out of sequence response");
        }

        // creating the container to store the result
        GetAvailableExplorersResult result = new GetAvailableExplorersResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // Field 0 must be a LIST to be decoded; any other type leaves the result null.
                    if (field.type == TType.LIST) {
                        TList tmpList = inputProtocol.readListBegin();
                        result.success = new ArrayList<String>(tmpList.size);
                        int count = tmpList.size;
                        while (count-- > 0) {
                            // Elements are bare strings, so each is read with readString rather
                            // than through a struct read.
                            String tmp = inputProtocol.readString();
                            result.success.add(tmp);
                        }
                        inputProtocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        List<String> returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        // Reached when no string list arrived in field 0.
        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getAvailableExplorers failed: unknown result");
    }

    /**
     * Sends an empty argument struct and reads an empty reply. It returns normally once the reply
     * is consumed, or throws if the reply is an exception or out of sequence.
     */
    @Override
    @SneakyThrows
    public void clearDiscoveredCache() {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("clearDiscoveredCache", TMessageType.CALL, seqIdSnapshot));

        // args
        ThriftArgsWriter.writeEmptyStruct("clearDiscoveredCache_args", outputProtocol);

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "clearDiscoveredCache failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        // The void reply is still parsed as a struct so the input stays aligned for the next call.
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Sends a list of Device structs, omitted when null, and reads an empty reply.
     */
    @Override
    @SneakyThrows
    public void verifyConnectivity(List<Device> devices) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("verifyConnectivity", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DevicesArgs arguments = new DevicesArgs(devices);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("verifyConnectivity_args", outProt);
        if (arguments.devices != null) {
            outProt.writeFieldBegin(DevicesArgs.devicesField);
            {
                // The header declares STRUCT elements, so each Device writes itself as a struct.
                // The count from size() must equal the number of write calls.
                outProt.writeListBegin(new TList(TType.STRUCT, arguments.devices.size()));
                Iterator<Device> iterator = arguments.devices.iterator();
                while (iterator.hasNext()) {
                    Device device = iterator.next();
                    device.write(outProt);
                }
                outProt.writeListEnd();
            }
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        // Same sequence check as the other calls, made against the counter field.
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "verifyConnectivity failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Sends one Description through DeregisterDataExporterArgs, which names the field
     * dataExporter, and reads an empty reply.
     */
    @Override
    @SneakyThrows
    public void deregisterDataExporter(Description service) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("deregisterDataExporter", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DeregisterDataExporterArgs arguments = new DeregisterDataExporterArgs(service);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("deregisterDataExporter_args", outProt);
        // A null service leaves the struct with only the stop marker.
        if (arguments.dataExporter != null) {
            outProt.writeFieldBegin(DeregisterDataExporterArgs.dataExporterField);
            arguments.dataExporter.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "deregisterDataExporter failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Sends the uuid string and returns the Device struct from reply field 0. It reuses
     * GetConnectionInfo2Args for its single argument.
     */
    @Override
    @SneakyThrows
    public Device getDevice(String uuid) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getDevice", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        GetConnectionInfo2Args arguments = new GetConnectionInfo2Args(uuid);

        // args
        TProtocol outProt = this.outputProtocol;
        // Only the struct name differs from getConnectionInfo; the field descriptor is the same
        // uuidField.
        ThriftArgsWriter.writeStructBegin("getDevice_args", outProt);
        if (arguments.uuid != null) {
            outProt.writeFieldBegin(GetConnectionInfo2Args.uuidField);
            outProt.writeString(arguments.uuid);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getDevice failed: out of sequence response");
        }

        // creating the container to store the result
        DeviceResult result = new DeviceResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // Only a STRUCT in field 0 becomes a Device; any other type is skipped and
                    // ends in MISSING_RESULT.
                    if (field.type == TType.STRUCT) {
                        result.success = new Device();
                        result.success.read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        Device returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        // Null result means the server sent no device in field 0.
        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getDevice failed: unknown result");
    }

    /**
     * Overrides the superclass accessor to return this class's field, so a protocol assigned to
     * the public field is what callers see.
     */
    @Override
    public TProtocol getInputProtocol() {
        return this.inputProtocol;
    }

    /**
     * Returns this class's output field for the same reason, so callers see any reassigned
     * protocol.
     */
    @Override
    public TProtocol getOutputProtocol() {
        return this.outputProtocol;
    }

    /**
     * Like search, plus a boolean that is always written. A primitive has no null, so false is
     * sent explicitly rather than omitted.
     */
    @Override
    @SneakyThrows
    public void searchAll(Description description, List<String> explorerIds, boolean accountOnly) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("searchAll", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        SearchAllArgs arguments = new SearchAllArgs(description, explorerIds, accountOnly);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("searchAll_args", outProt);
        // As in search, the description lives in a field named sd and is skipped when null.
        if (arguments.sd != null) {
            outProt.writeFieldBegin(SearchAllArgs.sdField);
            arguments.sd.write(outProt);
            outProt.writeFieldEnd();
        }

        if (arguments.explorerIds != null) {
            outProt.writeFieldBegin(SearchAllArgs.explorerIdsField);
            {
                outProt.writeListBegin(new TList(TType.STRING, arguments.explorerIds.size()));
                Iterator<String> iterator = arguments.explorerIds.iterator();
                while (iterator.hasNext()) {
                    String explorerId = iterator.next();
                    outProt.writeString(explorerId);
                }
                outProt.writeListEnd();
            }
            outProt.writeFieldEnd();
        }

        // accountOnly follows the optional list and is written even when both earlier fields were
        // left out.
        outProt.writeFieldBegin(SearchAllArgs.accountOnlyField);
        outProt.writeBool(arguments.accountOnly);
        outProt.writeFieldEnd();

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "searchAll failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Sends a Listener wrapped in AddRegistrarListenerArgs and reads an empty reply.
     */
    @Override
    @SneakyThrows
    public void addRegistrarListener(Listener listener) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("addRegistrarListener", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        AddRegistrarListenerArgs arguments = new AddRegistrarListenerArgs(listener);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("addRegistrarListener_args", outProt);
        // A null listener is omitted, leaving an argument struct with no fields.
        if (arguments.listener != null) {
            outProt.writeFieldBegin(AddRegistrarListenerArgs.listenerField);
            arguments.listener.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "addRegistrarListener failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Same shape as getConnectionInfo: one optional string argument and a ConnectionInfo struct in
     * reply field 0.
     */
    @Override
    @SneakyThrows
    public ConnectionInfo getConnectionInfo2(String uuid) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getConnectionInfo2", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        GetConnectionInfo2Args arguments = new GetConnectionInfo2Args(uuid);

        // args
        TProtocol outProt = this.outputProtocol;
        // The message and struct names carry the 2 suffix. A Thrift server dispatches on the
        // message name, so this call reaches a different handler than getConnectionInfo even
        // though the arguments are identical.
        ThriftArgsWriter.writeStructBegin("getConnectionInfo2_args", outProt);
        if (arguments.uuid != null) {
            outProt.writeFieldBegin(GetConnectionInfo2Args.uuidField);
            outProt.writeString(arguments.uuid);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getConnectionInfo2 failed: out of sequence response");
        }

        // creating the container to store the result
        GetConnectionInfo2Result result = new GetConnectionInfo2Result();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // Decoded the same way as in getConnectionInfo; only the holder class differs.
                    if (field.type == TType.STRUCT) {
                        result.success = new ConnectionInfo();
                        result.success.read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        ConnectionInfo returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getConnectionInfo2 failed: unknown result");
    }

    /**
     * Sends the sid argument and returns the String from reply field 0. An empty string counts as
     * a value; only an absent field or one of the wrong type causes MISSING_RESULT.
     */
    @Override
    @SneakyThrows
    public String getAppId(String sid) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getAppId", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        AppIdArgs arguments = new AppIdArgs(sid);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("getAppId_args", outProt);
        // AppIdArgs stores sid under the name appId and writes it with idField, the same
        // descriptor whisperlinkConsumerInit uses.
        if (arguments.appId != null) {
            outProt.writeFieldBegin(AppIdArgs.idField);
            outProt.writeString(arguments.appId);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getAppId failed: out of sequence response");
        }

        // creating the container to store the result
        GetAppIdResult result = new GetAppIdResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // The reply value is a bare STRING read directly, with no nested struct.
                    if (field.type == TType.STRING) {
                        result.success = inputProtocol.readString();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        String returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getAppId failed: unknown result");
    }

    /**
     * Sends the appId string through AppIdArgs and reads an empty reply.
     */
    @Override
    @SneakyThrows
    public void whisperlinkConsumerInit(String appId) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("whisperlinkConsumerInit", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        AppIdArgs arguments = new AppIdArgs(appId);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("whisperlinkConsumerInit_args", outProt);
        // Omitted when null, like every other string argument in this class.
        if (arguments.appId != null) {
            outProt.writeFieldBegin(AppIdArgs.idField);
            outProt.writeString(arguments.appId);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "whisperlinkConsumerInit failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Sends a flag, a timeout and an optional explorer list, wrapped in DiscoveryOptions, and
     * reads an empty reply.
     */
    @Override
    @SneakyThrows
    public void setDiscoverable(boolean discoverable, int timeout, List<String> explorers) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("setDiscoverable", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DiscoveryOptions arguments = new DiscoveryOptions(discoverable, timeout, explorers);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("setDiscoverable_args", outProt);
        // The flag and the timeout are primitives and always written, false and 0 included. Only
        // the list can be left out.
        outProt.writeFieldBegin(DiscoveryOptions.isDiscoverableField);
        outProt.writeBool(arguments.isDiscoverable);
        outProt.writeFieldEnd();

        outProt.writeFieldBegin(DiscoveryOptions.timeoutField);
        // The timeout is sent as a 32-bit integer with no conversion or range check, so a negative
        // value goes out as given.
        outProt.writeI32(arguments.timeout);
        outProt.writeFieldEnd();

        // The explorer list comes last and is written only when non-null. An empty list is still
        // sent with count 0.
        if (arguments.explorerIds != null) {
            outProt.writeFieldBegin(DiscoveryOptions.explorerIdsField);
            {
                outProt.writeListBegin(new TList(TType.STRING, arguments.explorerIds.size()));
                Iterator<String> iterator = arguments.explorerIds.iterator();
                while (iterator.hasNext()) {
                    String explorerId = iterator.next();
                    outProt.writeString(explorerId);
                }
                outProt.writeListEnd();
            }
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "setDiscoverable failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Sends one Device struct, omitted when null, and returns the Description list from reply
     * field 0.
     */
    @Override
    @SneakyThrows
    public List<Description> getServicesByDevice(Device device) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getServicesByDevice", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        GetServicesByDeviceArgs arguments = new GetServicesByDeviceArgs(device);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("getServicesByDevice_args", outProt);
        if (arguments.device != null) {
            outProt.writeFieldBegin(GetServicesByDeviceArgs.deviceField);
            arguments.device.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getServicesByDevice failed: out of sequence response");
        }

        // creating the container to store the result
        ServicesByDeviceResult result = new ServicesByDeviceResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // A non-LIST field 0 is skipped and leaves success null.
                    if (field.type == TType.LIST) {
                        TList tmpList = inputProtocol.readListBegin();
                        // Presized from the wire count and filled in wire order.
                        result.success = new ArrayList<Description>(tmpList.size);
                        int count = tmpList.size;
                        while (count-- > 0) {
                            Description tmp = new Description();
                            tmp.read(inputProtocol);
                            result.success.add(tmp);
                        }
                        inputProtocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        List<Description> returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getServicesByDevice failed: unknown result");
    }

    /**
     * Sends a DescriptionFilter and decodes the reply into GetLocalRegisteredServicesResult, the
     * holder getLocalRegisteredServices also uses. Both replies carry a Description list in field
     * 0.
     */
    @Override
    @SneakyThrows
    public List<Description> getFilteredServices(DescriptionFilter filter) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getFilteredServices", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DescriptionFilterArgs arguments = new DescriptionFilterArgs(filter);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("getFilteredServices_args", outProt);
        // The filter writes itself as a nested struct. A null filter sends no fields at all.
        if (arguments.filter != null) {
            outProt.writeFieldBegin(DescriptionFilterArgs.filterField);
            arguments.filter.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getFilteredServices failed: out of sequence response");
        }

        // creating the container to store the result
        GetLocalRegisteredServicesResult result = new GetLocalRegisteredServicesResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    if (field.type == TType.LIST) {
                        TList tmpList = inputProtocol.readListBegin();
                        result.success = new ArrayList<Description>(tmpList.size);
                        int count = tmpList.size;
                        while (count-- > 0) {
                            Description tmp = new Description();
                            tmp.read(inputProtocol);
                            result.success.add(tmp);
                        }
                        inputProtocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        List<Description> returnedValue = result.success;
        if (returnedValue != null) {
            return returnedValue;
        }

        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getFilteredServices failed: unknown result");
    }

    /**
     * Sends the Listener through ListenerArgs and reads an empty reply. It mirrors
     * addRegistrarListener but uses a different args class.
     */
    @Override
    @SneakyThrows
    public void removeRegistrarListener(Listener callback) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("removeRegistrarListener", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        ListenerArgs arguments = new ListenerArgs(callback);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("removeRegistrarListener_args", outProt);
        // A null callback leaves the argument struct empty apart from the stop marker.
        if (arguments.listener != null) {
            outProt.writeFieldBegin(ListenerArgs.listenerField);
            arguments.listener.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "removeRegistrarListener failed: out of sequence response");
        }

        // parsing the response
        TProtocol inProt = this.inputProtocol;
        inProt.readStructBegin();

        while (true) {
            TField field = inProt.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                default:
                    TProtocolUtil.skip(inProt, field.type);
            }
            inProt.readFieldEnd();
        }
        inProt.readStructEnd();
        inProt.readMessageEnd();
        return;
    }

    /**
     * Sends a DescriptionFilter, written as in getFilteredServices, and returns a Device list. It
     * uses the holder from getDevicesAndAllExplorerRoutes, whose slot is named devices rather than
     * success.
     */
    @Override
    @SneakyThrows
    public List<Device> getKnownDevices(DescriptionFilter filter) {
        int seqIdSnapshot = ++this.requestSeqId;
        outputProtocol.writeMessageBegin(new TMessage("getKnownDevices", TMessageType.CALL, seqIdSnapshot));

        // create object with all the args that we want to pass
        DescriptionFilterArgs arguments = new DescriptionFilterArgs(filter);

        // args
        TProtocol outProt = this.outputProtocol;
        ThriftArgsWriter.writeStructBegin("getKnownDevices_args", outProt);
        if (arguments.filter != null) {
            outProt.writeFieldBegin(DescriptionFilterArgs.filterField);
            arguments.filter.write(outProt);
            outProt.writeFieldEnd();
        }

        outProt.writeFieldStop();
        outProt.writeStructEnd();

        //done
        outputProtocol.writeMessageEnd();
        outputProtocol.getTransport().flush();

        // reading thrift response back
        TMessage incomingMessage = inputProtocol.readMessageBegin();
        if (incomingMessage.type == TMessageType.EXCEPTION) {
            TApplicationException x = TApplicationException.read(inputProtocol);
            inputProtocol.readMessageEnd();
            throw x;
        }
        if (incomingMessage.seqid != this.requestSeqId) {
            throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID, "getKnownDevices failed: out of sequence response");
        }

        // creating the container to store the result
        GetDevicesAndAllExplorerRoutesResult result = new GetDevicesAndAllExplorerRoutesResult();

        // parsing the response, and monitoring return value
        inputProtocol.readStructBegin();

        while (true) {
            TField field = inputProtocol.readFieldBegin();
            if (field.type == TType.STOP) {
                break;
            }

            switch (field.id) {
                case 0:
                    // Only a LIST in field 0 fills devices; anything else is skipped.
                    if (field.type == TType.LIST) {
                        TList tmpList = inputProtocol.readListBegin();
                        result.devices = new ArrayList<Device>(tmpList.size);
                        int count = tmpList.size;
                        while (count-- > 0) {
                            Device tmp = new Device();
                            tmp.read(inputProtocol);
                            result.devices.add(tmp);
                        }
                        inputProtocol.readListEnd();
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    break;
                default:
                    TProtocolUtil.skip(inputProtocol, field.type);
            }
            inputProtocol.readFieldEnd();
        }
        inputProtocol.readStructEnd();
        inputProtocol.readMessageEnd();
        List<Device> returnedValue = result.devices;
        if (returnedValue != null) {
            return returnedValue;
        }

        // Reached when no device list arrived in field 0.
        throw new TApplicationException(TApplicationException.MISSING_RESULT, "getKnownDevices failed: unknown result");
    }

    /**
     * Lets code that works through TServiceClientFactory create this client from protocols it
     * already holds. Each call returns a new client with its own sequence counter starting at 0.
     */
    public static class ClientFactory implements TServiceClientFactory {
        @Override
        public TServiceClient getClient(TProtocol prot) {
            // Uses one protocol for both directions, so requests and replies share a single
            // transport.
            return new ExplorerServiceClient(prot, prot);
        }

        @Override
        public TServiceClient getClient(TProtocol iprot, TProtocol oprot) {
            // Separate read and write protocols, passed to the constructor with the input protocol
            // first.
            return new ExplorerServiceClient(iprot, oprot);
        }
    }

}
