/*
 * Serves the registrar's remote methods over Thrift: each incoming call is read from one protocol,
 * handed to a DeviceServiceIface implementation and answered on another. dispatch reads the
 * message header and picks a branch by method name. Each branch decodes the argument struct with
 * the matching Args class, ends the input message, invokes the interface, then writes a REPLY
 * carrying the same sequence id and flushes the transport. Methods without a return value answer
 * with an empty result struct, and methods without arguments drain the input struct inline.
 * Unknown names and protocol errors get an EXCEPTION reply instead.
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

/**
 * Keeps no per-call state; everything a call needs lives in locals of dispatch.
 */
public class RegistrarProcessor<I extends DeviceServiceIface> implements TProcessor {
    /**
     * Target of every dispatched call; any exception it throws other than TProtocolException
     * leaves dispatch without writing a reply.
     */
    public DeviceServiceIface iface;

    public RegistrarProcessor(DeviceServiceIface iface) {
        this.iface = iface;
    }

    @Override
    public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
        return dispatch(iprot, oprot, null);
    }

    /**
     * Handles one message per call. Returns true once a reply or an unknown-method exception has
     * been written. Returns false after a TProtocolException has been answered with a
     * PROTOCOL_ERROR exception message; other exceptions propagate with nothing written.
     */
    public boolean dispatch(TProtocol iprot, TProtocol oprot, TMessage message) throws TException {
        TMessage msg = iprot.readMessageBegin();
        // Saved before decoding so that both the normal reply and the error reply in the catch
        // block can echo it; the client matches responses to requests by this id.
        int seqid = msg.seqid;
        // Only TProtocolException is caught here. Any other TException, from decoding, from the
        // interface or from writing, and any runtime exception escape to the caller.
        try {
            // handle all the different method calls...
            if (msg.name.equals("registerService")) {
                RegisterServiceArgs args = new RegisterServiceArgs();
                args.read(iprot);
                // Arguments are fully decoded and the input message is ended before the interface
                // is invoked, so the input is already past this message even if the call later
                // throws.
                iprot.readMessageEnd();
                RegisterServiceResult result = new RegisterServiceResult();
                // The returned Description becomes field 0 of the result; a null return produces a
                // reply with no fields.
                result.success = this.iface.registerService(args.description, args.internalTransportsSupported);
                // The reply carries the request's method name; REPLY marks a normal return as
                // opposed to EXCEPTION.
                oprot.writeMessageBegin(new TMessage("registerService", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                // Flushing after every reply pushes it out at once rather than leaving it buffered
                // in the transport.
                oprot.getTransport().flush();
            } else if (msg.name.equals("deregisterService")) {
                DescriptionArgs args = new DescriptionArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface.deregisterService(args.description);
                oprot.writeMessageBegin(new TMessage("deregisterService", TMessageType.REPLY, seqid));
                // Void methods reply with a struct that holds only the STOP marker, which tells
                // the client the call finished without a value.
                oprot.writeStructBegin(new TStruct("deregisterService_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("registerCallback")) {
                RegisterCallbackArgs args = new RegisterCallbackArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                RegisterCallbackResult result = new RegisterCallbackResult();
                // The five callback settings are passed positionally, straight from the decoded
                // fields, with no checks here.
                result.success = this.iface.registerCallback(args.cbIdPrefix,
                        args.internalTransport,
                        args.accessLevel,
                        args.version,
                        args.security);
                oprot.writeMessageBegin(new TMessage("registerCallback", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("deregisterCallback")) {
                DeregisterCallbackArgs args = new DeregisterCallbackArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                // The Listener decoded from wire field "cb" is passed on; it is null when that
                // field was absent.
                this.iface.deregisterCallback(args.callback);
                oprot.writeMessageBegin(new TMessage("deregisterCallback", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("deregisterCallback_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getLocalRegisteredServices")) {
                TField field;
                // No arguments are expected, so the struct is drained inline: every field a caller
                // sends is skipped until STOP, and only then is the call made.
                iprot.readStructBegin();

                while (true) {
                    field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        iprot.readStructEnd();
                        iprot.readMessageEnd();
                        GetLocalRegisteredServicesResult result = new GetLocalRegisteredServicesResult();
                        result.success = this.iface.getLocalRegisteredServices();
                        oprot.writeMessageBegin(new TMessage("getLocalRegisteredServices", TMessageType.REPLY, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();
                        // Returns from inside the loop; the loop has no other exit except an
                        // exception thrown while reading.
                        return true;
                    }
                    // Skipping consumes the field's value whatever its type, so unexpected fields
                    // do not break the call.
                    TProtocolUtil.skip(iprot, field.type);
                    iprot.readFieldEnd();
                }
            } else if (msg.name.equals("search")) {
                ExplorerIdsArgs args = new ExplorerIdsArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                // Both the search description and the explorer ids come from ExplorerIdsArgs; the
                // call returns nothing, so only an empty result is sent.
                this.iface.search(args.sd, args.explorerIds);
                oprot.writeMessageBegin(new TMessage("search", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("search_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("searchAll")) {
                SearchAllArgs args = new SearchAllArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                // Same shape as search, with an added accountOnly flag passed through.
                this.iface.searchAll(args.sd, args.explorerIds, args.accountOnly);
                oprot.writeMessageBegin(new TMessage("searchAll", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("searchAll_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("cancelSearch")) {
                CancelSearchArgs args = new CancelSearchArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                // The explorer id list may be null or empty depending on what CancelSearchArgs
                // decoded; the processor does not check it.
                this.iface.cancelSearch(args.explorerIds);
                oprot.writeMessageBegin(new TMessage("cancelSearch", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("cancelSearch_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("addRegistrarListener")) {
                AddRegistrarListenerArgs args = new AddRegistrarListenerArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface.addRegistrarListener(args.listener);
                oprot.writeMessageBegin(new TMessage("addRegistrarListener", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("addRegistrarListener_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("removeRegistrarListener")) {
                // Listener removal uses ListenerArgs while addition uses AddRegistrarListenerArgs;
                // both expose a listener field.
                ListenerArgs args = new ListenerArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface.removeRegistrarListener(args.listener);
                oprot.writeMessageBegin(new TMessage("removeRegistrarListener", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("removeRegistrarListener_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getKnownDevices")) {
                // The decoded filter is the only argument; the same Args class serves
                // getFilteredServices below.
                DescriptionFilterArgs args = new DescriptionFilterArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                GetDevicesAndAllExplorerRoutesResult result = new GetDevicesAndAllExplorerRoutesResult();
                // getKnownDevices reuses the result class of getDevicesAndAllExplorerRoutes and
                // stores the list in its devices field rather than in success.
                result.devices = this.iface.getKnownDevices(args.filter);
                oprot.writeMessageBegin(new TMessage("getKnownDevices", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("verifyConnectivity")) {
                DevicesArgs args = new DevicesArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                // The devices are passed through for checking; no result value is returned to the
                // client.
                this.iface.verifyConnectivity(args.devices);
                oprot.writeMessageBegin(new TMessage("verifyConnectivity", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("verifyConnectivity_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getFilteredServices")) {
                DescriptionFilterArgs args = new DescriptionFilterArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                // getFilteredServices answers with the same result type as
                // getLocalRegisteredServices, so both replies share one encoding.
                GetLocalRegisteredServicesResult result = new GetLocalRegisteredServicesResult();
                result.success = this.iface.getFilteredServices(args.filter);
                oprot.writeMessageBegin(new TMessage("getFilteredServices", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getAllServices")) {
                TField field;
                // Drained like the other methods that take no arguments before getAllServices is
                // called.
                iprot.readStructBegin();
                while (true) {
                    field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        iprot.readStructEnd();
                        iprot.readMessageEnd();
                        GetAllServicesResult result = new GetAllServicesResult();
                        result.success = this.iface.getAllServices();
                        oprot.writeMessageBegin(new TMessage("getAllServices", TMessageType.REPLY, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();
                        return true;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    iprot.readFieldEnd();
                }
            } else if (msg.name.equals("getServicesByDevice")) {
                // The device struct decoded by GetServicesByDeviceArgs is the only argument; its
                // services come back in ServicesByDeviceResult.
                GetServicesByDeviceArgs args = new GetServicesByDeviceArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                ServicesByDeviceResult result = new ServicesByDeviceResult();
                result.success = this.iface.getServicesByDevice(args.device);
                oprot.writeMessageBegin(new TMessage("getServicesByDevice", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getDevice")) {
                // getDevice, getConnectionInfo and getConnectionInfo2 each decode a single uuid
                // with DeviceUuidArgs and differ only in the interface method and the result type.
                DeviceUuidArgs args = new DeviceUuidArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                DeviceResult result = new DeviceResult();
                result.success = this.iface.getDevice(args.uuid);
                oprot.writeMessageBegin(new TMessage("getDevice", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getDevicesAndAllExplorerRoutes")) {
                TField field;
                // Takes no arguments: fields are skipped until STOP before the interface is
                // called.
                iprot.readStructBegin();
                while (true) {
                    field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        iprot.readStructEnd();
                        iprot.readMessageEnd();
                        GetDevicesAndAllExplorerRoutesResult result = new GetDevicesAndAllExplorerRoutesResult();
                        result.devices = this.iface.getDevicesAndAllExplorerRoutes();
                        oprot.writeMessageBegin(new TMessage("getDevicesAndAllExplorerRoutes", TMessageType.REPLY, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();
                        return true;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    iprot.readFieldEnd();
                }
            } else if (msg.name.equals("getConnectionInfo")) {
                DeviceUuidArgs args = new DeviceUuidArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                GetConnectionInfoResult result = new GetConnectionInfoResult();
                result.success = this.iface.getConnectionInfo(args.uuid);
                oprot.writeMessageBegin(new TMessage("getConnectionInfo", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getConnectionInfo2")) {
                DeviceUuidArgs args = new DeviceUuidArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                GetConnectionInfo2Result result = new GetConnectionInfo2Result();
                result.success = this.iface.getConnectionInfo2(args.uuid);
                oprot.writeMessageBegin(new TMessage("getConnectionInfo2", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("clearDiscoveredCache")) {
                TField field;
                // No arguments are expected. The empty reply is written only after clearDiscoveredCache
                // returns; if it throws, no reply is sent.
                iprot.readStructBegin();
                while (true) {
                    field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        iprot.readStructEnd();
                        iprot.readMessageEnd();
                        this.iface.clearDiscoveredCache();
                        oprot.writeMessageBegin(new TMessage("clearDiscoveredCache", TMessageType.REPLY, seqid));
                        oprot.writeStructBegin(new TStruct("clearDiscoveredCache_result"));
                        oprot.writeFieldStop();
                        oprot.writeStructEnd();
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();
                        return true;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    iprot.readFieldEnd();
                }
            } else if (msg.name.equals("getAvailableExplorers")) {
                TField field;
                iprot.readStructBegin();
                while (true) {
                    field = iprot.readFieldBegin();
                    if (field.type == TType.STOP) {
                        iprot.readStructEnd();
                        iprot.readMessageEnd();
                        GetAvailableExplorersResult result = new GetAvailableExplorersResult();
                        result.success = this.iface.getAvailableExplorers();
                        oprot.writeMessageBegin(new TMessage("getAvailableExplorers", TMessageType.REPLY, seqid));
                        result.write(oprot);
                        oprot.writeMessageEnd();
                        oprot.getTransport().flush();
                        return true;
                    }
                    TProtocolUtil.skip(iprot, field.type);
                    iprot.readFieldEnd();
                }
            } else if (msg.name.equals("setDiscoverable")) {
                DiscoveryOptions args = new DiscoveryOptions();
                // The DiscoveryOptions struct doubles as the argument container; isDiscoverable,
                // timeout and explorerIds are passed in that order.
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface.setDiscoverable(args.isDiscoverable, args.timeout, args.explorerIds);
                oprot.writeMessageBegin(new TMessage("setDiscoverable", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("setDiscoverable_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("registerDataExporter")) {
                // DataExporterArgs supplies both the exporter Description and the supported
                // service names; either may be null if it was missing on the wire.
                DataExporterArgs args = new DataExporterArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface.registerDataExporter(args.dataExporter, args.supportedServices);
                oprot.writeMessageBegin(new TMessage("registerDataExporter", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("registerDataExporter_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("deregisterDataExporter")) {
                // Deregistration takes only the exporter, decoded by a separate Args class.
                DeregisterDataExporterArgs args = new DeregisterDataExporterArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                this.iface.deregisterDataExporter(args.dataExporter);
                oprot.writeMessageBegin(new TMessage("deregisterDataExporter", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("deregisterDataExporter_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("whisperlinkConsumerInit")) {
                AppIdArgs args = new AppIdArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                // The decoded appId is passed through, and the reply is an empty result struct.
                this.iface.whisperlinkConsumerInit(args.appId);
                oprot.writeMessageBegin(new TMessage("whisperlinkConsumerInit", TMessageType.REPLY, seqid));
                oprot.writeStructBegin(new TStruct("whisperlinkConsumerInit_result"));
                oprot.writeFieldStop();
                oprot.writeStructEnd();
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else if (msg.name.equals("getAppId")) {
                SidArgs args = new SidArgs();
                args.read(iprot);
                iprot.readMessageEnd();
                GetAppIdResult result = new GetAppIdResult();
                // The value the interface returns for the decoded sid is sent back as success.
                result.success = this.iface.getAppId(args.sid);
                oprot.writeMessageBegin(new TMessage("getAppId", TMessageType.REPLY, seqid));
                result.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            } else {
                // The whole argument struct is skipped unread so the input moves past this
                // message. An UNKNOWN_METHOD exception naming the method is then sent back with
                // the caller's sequence id.
                TProtocolUtil.skip(iprot, TType.STRUCT);
                iprot.readMessageEnd();
                TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '" + msg.name + "'");
                oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
                x.write(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
            }
            // Reached by every branch that does not return from inside its drain loop.
            return true;
        } catch (TProtocolException e){
            // Ends the input message even though decoding may have stopped partway. The exception
            // text is then reported as a PROTOCOL_ERROR under the original method name and
            // sequence id.
            iprot.readMessageEnd();
            TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
            oprot.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, seqid));
            x.write(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
        }
        // False tells the caller that a protocol error occurred, although an error reply has
        // already been sent.
        return false;
    }
}
