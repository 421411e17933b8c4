/*
 * Wraps a Thrift TTransport with an HTTP/1.0-style handshake that runs once before any payload,
 * then buffers payload writes. On a client, openConnection writes a POST header block describing
 * the local device, service, protocol and optional token, then reads the status line and headers
 * of the reply, turning a non-200 code into a WPTException. On a server, it parses the request,
 * validates headers and token, resolves and verifies the service, and writes the status reply
 * lazily on the first write or flush. Either side may set up an associated transport through a
 * channel factory, the server returning its connection info in a response header. Reads first make
 * sure the response headers were consumed.
 */
package app.cache.transport;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.transport.AuthorizationException;
import com.amazon.whisperlink.transport.TWPProtocolException;

import app.connection.Log2;
import app.connection.ServiceConnection;
import app.connection.TransportUtils;
import core.ServiceManager;
import discovery.rpc.DeviceServiceIface;
import discovery.rpc.Description;
import discovery.rpc.Device;
import discovery.rpc.ExplorerServiceClient;
import discovery.rpc.Route;
import app.common.text.StringUtils;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class WhisperLinkTransport extends WhisperLinkBaseTransport {

    /**
     * Service being called; the constructor substitutes an empty Description for null, and on the
     * server acceptConnection overwrites its sid with the one the client requested.
     */
    public Description service;
    /**
     * On a client this describes this device for the request headers; on a server acceptConnection
     * fills it with the caller's uuid, name, type and version, so assembleDevice then describes
     * the peer.
     */
    public Device localDevice;
    public String appId;
    public Device remoteDevice;
    public String protocolName;
    public TProtocol protocol;
    public String localPubKey;
    public String remotePubKey;

    /**
     * Selects the role: client instances write request headers and read a response, others read a
     * request and write the response.
     */
    public boolean isClient;

    /**
     * Stays -1 until a status is known; writeResponseHeaders turns -1 into 200, and the client
     * stores the parsed status here.
     */
    public int responseCode;
    /**
     * Holds the headers parsed from the server reply on a client, and extra headers to send with
     * the reply on a server; it may stay null on a server.
     */
    public Map<String, String> responseHeaders;
    public StringBuilder requestHeaders;

    /**
     * Set only after the handshake in openConnection succeeds; isOpen also requires the wrapped
     * transport to be open.
     */
    public AtomicBoolean opened = new AtomicBoolean();
    /**
     * Cleared by the first writeResponseHeaders call, and set again only when writing the reply
     * fails because the peer went away, so a later write can retry it.
     */
    public boolean needsWriteHeaders;
    public boolean needsReadHeaders;
    /**
     * Capacity of writeBuffer; writes longer than this bypass the buffer in write.
     */
    private final int WRITE_BUFFER_SIZE = 1470;
    /**
     * Pending payload bytes, valid from index 0 up to writeBufferLength, accessed under writeLock.
     */
    public byte[] writeBuffer;
    public int writeBufferLength;
    public final Object writeLock = new Object();

    // Transport used by channel
    public TTransport associatedTransport;
    /**
     * Channel id for an associated transport; sent as a request header by the client, and set from
     * the request by acceptConnection on the server.
     */
    public String channel;

    /**
     * Channel name sent to the peer; on a server side it may be replaced by the channel named in
     * the request headers.
     */
    public String channelName;

    public Resolver acceptor;
    public ConnectionListener listener;

    /**
     * Gates server-only behaviour: taking channel name and public keys from the request, and
     * reusing an existing token check in validateHeaders.
     */
    public boolean isServerSide;
    /**
     * Random decimal string in 0 to 8191, used only to tag logs on both ends; the server replaces
     * it with the id the client sent.
     */
    public String connectionId;
    /**
     * Shared by every instance to draw connection ids.
     */
    public static Random random = new Random();

    public int connectionVersion;
    public String connectionMetadata;
    public String accountHint;
    public String serviceHash;
    public String deviceType;
    public int authResult;// result of header validation
    // cached by assembleDevice()
    public Device assembledDevice;

    /**
     * Opaque token from AuthTokenManager; the client gets it in the constructor and serializes it
     * into the request, while the server may replace it with the token received in
     * validateHeaders.
     */
    public Object authToken;

    //used to indicate if this instance of WLTransport should
    // attempt direct data connection for this call
    public boolean appConnEnabled;

    //Direct data connection info returned by server if any
    public String directConnInfo;

    public WhisperLinkTransport(TTransport transport, String channel,
                                Description service, Device localDevice,
                                Device remoteDevice, boolean isClient,
                                Resolver acceptor, ConnectionListener listener,
                                String channelName, String protocol,
                                boolean isServerSide, String serviceHash,
                                int connectionVersion, String connectionMetadata,
                                String accountHint, String deviceType) {
        // The wrapped transport carries both the handshake text and the payload; this class never
        // writes headers through another instance of itself.
        super(transport);
        this.channel = channel;
        this.service = service;
        // Null service or local device are replaced by empty objects so later header building and
        // logging can read their fields without null checks.
        if (service == null) {
            this.service = new Description(null, null, 0, 0, 0, (short) -1);
        }
        this.protocolName = protocol;
        this.protocol = null;
        this.localDevice = localDevice;
        if (localDevice == null) {
            this.localDevice = new Device();
        }
        // Only a client sends an app id; a server learns the peer's app id from the request in
        // acceptConnection.
        if (isClient) {
            appId = ServiceManager.getInstance().getAppId();
        }
        this.remoteDevice = remoteDevice;
        this.transport = transport;
        this.isClient = isClient;
        this.acceptor = acceptor;
        this.listener = listener;
        this.channelName = channelName;

        // Both flags start true so the first read consumes the reply and the first write or flush
        // sends the reply exactly once.
        this.needsReadHeaders = true;
        this.needsWriteHeaders = true;
        this.responseHeaders = null;
        this.requestHeaders = null;

        opened.set(false);
        this.responseCode = -1;
        this.isServerSide = isServerSide;

        this.writeBuffer = new byte[WRITE_BUFFER_SIZE];
        this.writeBufferLength = 0;

        // nextInt(8192) yields 0 to 8191, so the id is at most four digits.
        this.connectionId = Integer.toString(random.nextInt(8192));

        this.serviceHash = serviceHash;
        this.connectionVersion = connectionVersion;
        this.connectionMetadata = connectionMetadata;
        this.accountHint = accountHint;
        this.deviceType = deviceType;
        this.authResult = 0;
        this.assembledDevice = null;

        // Only non-server-side instances create a token; if creation fails the warning is logged
        // and authToken stays null, so no token headers are sent.
        if (!isServerSide && ServiceManager.getInstance()
                .hasService(AuthTokenManager.class)) {
            AuthTokenManager tokenManager = ServiceManager
                    .getInstance().getService(AuthTokenManager.class);
            try {
                authToken = tokenManager
                        .createToken(remoteDevice,
                                this.service,
                                transport);
            } catch (TTransportException e) {
                Log2.warn("TWhisperLinkTransport", "Error getting authToken", e);
            }
        }

        Log2.info("TWhisperLinkTransport", new StringBuilder("Created TWhisperLinkTransport.  Token?").
                append(Boolean.toString(null != authToken)).
                toString(), null);
    }

    /**
     * Maps an HTTP-style status received from the server to a WPTException with a numeric code and
     * message; for example 503 yields code 1002 with the server-busy message, and any status not
     * listed, including 200, yields code -1 with the unknown-error message.
     */
    public static WPTException toWPTException(int event) {
        int data = -1;
        String message = null;

        if (event == HttpURLConnection.HTTP_BAD_REQUEST) {
            message = "Sever unable to parse connection request";
            data = 650;
        } else if (event == HttpURLConnection.HTTP_NOT_IMPLEMENTED) {
            message = "Server unable to use specified connection protocols";
            data = 605;
        } else if (event == HttpURLConnection.HTTP_UNAVAILABLE) {
            message = "Server busy. Doesn't accept new connections";
            data = 1002;
        } else if (event == 504) {
            message = "WP Core busy. Doesn't accept new connections";
            data = 1001;
        } else if (event == HttpURLConnection.HTTP_NOT_FOUND) {
            message = "Remote service can't be found or started.";
            data = 1003;
        } else if (event == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            message = "Remote service internal error";
            data = 1004;
        } else if (event == HttpURLConnection.HTTP_UNAUTHORIZED) {
            message = "Remote device authentication error";
            data = 1005;
        } else if (event == 505) {
            message = "Caller device can't be found on remote device";
            data = 1008;
        } else if (event == 506 ||
                event == 507) {
            message = "Failed to get direct application connection";
            data = 1013;
        } else {
            message = "Unknown error returned from server";
            data = -1;
        }

        return new WPTException(data, message);
    }

    /**
     * Appends "name:value\r\n" to the block; a null value adds nothing, and a value holding CR
     * immediately followed by LF is dropped with a warning so it cannot start a new header line.
     * For example "a\r\nb" finds CR at 1, LF at 2, and is rejected, while a lone CR or a trailing
     * CR is kept.
     */
    public void appendHeader(StringBuilder header, String name, String value) {
        if (value == null)
            return;

        int index = value.indexOf('\r');
        if ((index != -1) && (index < value.length() - 1) && (value.charAt(index + 1) == '\n')) {
            Log2.warn("TWhisperLinkTransport", "Attempted inserting invalid header (contains CRLF)- " + name + ":" + value, null);
        } else
            header.append(name).append(":").append(value).append("\r\n");
    }


    /**
     * Confirms that the requested sid is registered on the local device by asking the registrar
     * for that device's services; a match still fails if the service demands encryption, and no
     * match throws. The registrar connection is closed in finally whether or not the check passes.
     */
    public void verifyService(final String sid)
            throws org.apache.thrift.TException {
        ServiceConnection<DeviceServiceIface, ExplorerServiceClient> conn = TransportUtils
                .createRegistrar();
        try {
            final DeviceServiceIface client = conn.connect();

            final Collection<Description> serviceList = client.getServicesByDevice(TransportUtils.getLocalDevice(false));

            boolean found = false;
            for (final Description desc : serviceList) {
                if (sid.equals(desc.sid)) {
                    checkEncryption(desc);
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new TTransportException("Verification failed.  Service not found:" + sid);
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Consumes the reply once on a client, guarded by needsReadHeaders; a server only clears the
     * flag. The status defaults to 400, so a reply that does not start with "HTTP/" or has no
     * parsable code fails as a bad request.
     */
    public final void readResponseHeaders() throws TTransportException {
        if (!isOpen()) {
            throw new TTransportException(TTransportException.NOT_OPEN);
        }
        if (needsReadHeaders) {
            // Clearing the flag before reading means a failed read is not retried on a later read
            // call.
            needsReadHeaders = false;
            int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
            if (!isClient)
                return;

            this.responseHeaders = new HashMap<String, String>();

            // might be in arbitrary order
            String response = null;
            try {
                // A protocol error while reading is logged with its first byte and wrapped;
                // transport exceptions pass through unchanged.
                response = readResponseHeader();
            } catch (TWPProtocolException x) {
                Log2.warn("TWhisperLinkTransport", new StringBuilder("Failed reading response header in HTTP. First byte: ").append(x.a).toString(), null);
                throw new TTransportException(x);
            } catch (WPTException x) {
                throw x;
            } catch (TTransportException x) {
                throw x;
            } catch (TException x) {
                throw new TTransportException(x);
            }

            if (response.startsWith("HTTP/")) {
                // For "HTTP/1.0 200 OK\r\n" the search from 5 finds the space at 8, digits start
                // at 9, and the scan stops at the space at 12, parsing "200"; if no space, CR or
                // LF follows the code, the default 400 remains.
                int sp = response.indexOf(' ', 5);
                if (sp != -1) {
                    int sp1 = sp + 1;
                    boolean codeParsed = true;
                    for (int end = sp1; end < response.length(); end++) {
                        char c = response.charAt(end);
                        if (c == ' ' || c == '\r' || c == '\n') {
                            try {
                                responseCode = Integer.parseInt(response.substring(sp1, end));
                                // A literal -1 would look like the unset marker, so it is replaced
                                // with 400 to fail below.
                                if (responseCode == -1) {
                                    Log2.warn("TWhisperLinkTransport", "Invalid response code in response header.", null);
                                    responseCode = HttpURLConnection.HTTP_BAD_REQUEST;//make it comply to code below
                                }
                            } catch (NumberFormatException e) {
                                Log2.warn("TWhisperLinkTransport", new StringBuilder("Failed to parse int!! :").append(response.substring(sp1, end)).toString(), null);
                                responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
                                codeParsed = false;
                            }
                            break;
                        }
                    }
                    // headers are not parsed when the status code is not a number
                    if (codeParsed) {
                        // Headers start after the CRLF that ends the status line, at 17 in the
                        // example above.
                        int statusLineEnd = response.indexOf("\r\n", sp);
                        if (statusLineEnd == -1)
                            throw new WPTException(604, "Invalid header format.");
                        parseHeaders(responseHeaders, statusLineEnd + 2, response);
                    }
                }
            }


                    // Stored before the check so a caller can see the code the server returned
                    // even when the exception is thrown.
                    this.responseCode = responseCode;
                    Log2.info("TWhisperLinkTransport", new StringBuilder("First read of Client. Resp=").append(this.responseCode).append(", remote?")
                            .append((transport instanceof TSocket)).toString(), null);

                    if (this.responseCode != HttpURLConnection.HTTP_OK) {
                        throw toWPTException(this.responseCode);
                    }
                    // When the client asked for an associated transport, the server's reply
                    // carries its connection info; the factory turns that into a route and a
                    // transport with no timeout and no retries. The transport is only created here
                    // and is opened by openConnection after this returns.
                    if (channel != null) {
                        //check if there is a transport that needs to be created
                        String connInfo = responseHeaders.get("x-amzn-assoc-trans-port");
                        if (!StringUtils.isEmpty(connInfo)) {
                            // having gotten the connection info, try to create the transport
                            String chStr = channel;
                            ChannelFactory channelFactory = ServiceManager.getInstance().getChannelFactory(chStr);
                            if (null == channelFactory) {
                                throw new TTransportException("Could not find factory for channel :" + chStr);
                            }
                            Route route = channelFactory.getRoute(connInfo);
                            Log2.info("TTransportManager", "Route obtained from channel :" + chStr + " is :" + route, null);
                            TransportConfig.Builder configBuilder = new TransportConfig.Builder();
                            configBuilder.route = route;
                            configBuilder.timeoutMillis = 0; // no timeout
                            configBuilder.retryCount = 0; // do not retry

                            TTransport newTransport = channelFactory.createTransport(configBuilder.build());

                            if (null == newTransport) {
                                throw new TTransportException("Could not create transport for channel :" + chStr);
                            }
                            associatedTransport = newTransport;
                            Log2.debug("TWhisperLinkTransport", new StringBuilder("Response associated transport info :").append(connInfo)
                                    .append(". Associated transport :").append(associatedTransport).toString(), null);
                        }
                    }

                    //check and get any direct connection info if enabled
                    if (this.appConnEnabled) {
                        String connInfo = responseHeaders.get("x-amzn-app-conn-info");
                        if (!StringUtils.isEmpty(connInfo)) {
                            directConnInfo = connInfo;
                            Log2.debug("TWhisperLinkTransport", new StringBuilder("Response got for the direct application connection: ")
                                    .append(directConnInfo).toString(), null);
                        }
                    }
                }
            }

    /**
     * Flushes buffered data and any pending server reply before closing; a flush failure is logged
     * and both the associated and wrapped transports are still closed.
     */
    @Override
    public void close() {
        // When the handshake never completed, only the wrapped transport is closed and nothing is
        // flushed.
        if (!isOpen()) {
            // a failed open still holds the accepted connection
            transport.close();
            return;
        }
        try {
            flush();
        } catch (TTransportException e) {
            Log2.warn("TWhisperLinkTransport", "Exception when flushing", e);
        } finally {
            if (null != associatedTransport) {
                associatedTransport.close();
            }
            transport.close();
        }

        Log2.debug("TWhisperLinkTransport",
                String.format("Closing connection for Service: %s on Device %s isClient: %s Connection Id: %s Channel: %s",
                        service.sid,
                        remoteDevice == null ? "null" : remoteDevice.uuid,
                        isClient,
                        connectionId,
                        channelName), null);
    }

    /**
     * Sends the server's status reply once, before any payload, and returns whether payload may be
     * written; a client only clears the flag and returns true. An unset code becomes 200, and any
     * other code is labelled Fail.
     */
    public synchronized boolean writeResponseHeaders() throws TTransportException {
        if (needsWriteHeaders) {
            needsWriteHeaders = false;
            if (!isClient) {
                if (responseCode == -1)
                    responseCode = HttpURLConnection.HTTP_OK;

                StringBuilder response = new StringBuilder(256);

                // For code 200 the status line is "HTTP/1.0 200 OK", followed by one "name:value"
                // line per extra header and a blank line that ends the block.
                response.append("HTTP").append('/').append("1.0").append(' ').append(responseCode).append(' ').append(responseCode == HttpURLConnection.HTTP_OK ? "OK" : "Fail").append('\r').append('\n');
                if (responseHeaders != null && responseHeaders.size() != 0) {
                    for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
                        response.append(header.getKey()).append(':').append(header.getValue()).append('\r').append('\n');
                    }
                }
                response.append('\r').append('\n');

                try {
                    TransportUtils.getResponseWriter(transport).writeString(response.toString());
                    transport.flush();
                } catch (TTransportException e) {
                    // UNKNOWN or NOT_OPEN is taken as the peer having dropped the connection, so
                    // the flag is restored and false tells write and flush to skip the payload.
                    if (e.getType() == TTransportException.UNKNOWN || e.getType() == TTransportException.NOT_OPEN) {
                        Log2.info("TWhisperLinkTransport", "Unable to write accept message back to client. This is a normal condition if client sent a one-way communication and dropped the connection.", null);
                        needsWriteHeaders = true;
                        return false;
                    } else
                        throw e;
                } catch (TException x) {
                    throw new TTransportException(x);
                }
            }
        }
        return true;
    }

    /**
     * Builds and sends the client request: a POST status line, one header per known field,
     * optional token and key headers, and a blank line. The binary protocol is the default, so
     * "bp" is not sent and the server then keeps the binary protocol.
     */
    public void writeRequestHeaders() throws org.apache.thrift.TException {
        requestHeaders = new StringBuilder();
        requestHeaders.append("POST /whisperlink ")
                .append("HTTP").append('/').append("1.0")
                .append("\r\n");
        appendHeader(requestHeaders, "x-amzn-dev-uuid", this.localDevice.uuid);
        appendHeader(requestHeaders, "x-amzn-dev-name", this.localDevice.name);
        appendHeader(requestHeaders, "x-amzn-dev-type", String.valueOf(this.localDevice.type));
        appendHeader(requestHeaders, "x-amzn-dev-version", String.valueOf(this.localDevice.version));
        appendHeader(requestHeaders, "x-amzn-cli-app-id", appId);
        appendHeader(requestHeaders, "x-amzn-svc-uuid", this.service.sid);
        appendHeader(requestHeaders, "x-amzn-svc-version", Short.toString(this.service.version));
        if (protocolName != null && !"bp".equals(protocolName))
            appendHeader(requestHeaders, "x-amzn-protocol", this.protocolName);
        // The token manager supplies already formatted header lines, so they are appended as is
        // rather than through appendHeader.
        if (null != authToken && ServiceManager.getInstance().hasService(AuthTokenManager.class)) {
            String extHeaders = ServiceManager.getInstance().getService(AuthTokenManager.class).toHeader(authToken);
            Log2.info("TWhisperLinkTransport", "Extra Headers:" + extHeaders, null);
            requestHeaders.append(extHeaders);
        }

        // Public keys are sent only as a pair; the server likewise adopts them only when both are
        // present.
        if (!StringUtils.isEmpty(localPubKey) &&
                !StringUtils.isEmpty(remotePubKey)) {
            appendHeader(requestHeaders, "x-amzn-loc-pub-key", localPubKey);
            appendHeader(requestHeaders, "x-amzn-rem-pub-key", remotePubKey);
        }
        if(null != channelName)
            appendHeader(requestHeaders,"x-amzn-channel", channelName);

        if (null != channel)
            appendHeader (requestHeaders, "x-amzn-assoc-trans-id", channel);
        appendHeader(requestHeaders, "x-amzn-connection-id", connectionId);

        appendHeader(requestHeaders, "x-amzn-connection-version", String.valueOf(connectionVersion));
        appendHeader(requestHeaders, "x-amzn-connection-metadata", connectionMetadata);
        appendHeader(requestHeaders, "x-amzn-svc-hash", serviceHash);
        appendHeader(requestHeaders, "x-amzn-account-hint", accountHint);
        appendHeader(requestHeaders, "x-amzn-amzn-dev-type", deviceType);

        // Requests direct application connection info, which readResponseHeaders records if the
        // server returns it.
        if (appConnEnabled) {
            appendHeader(requestHeaders, "x-amzn-app-conn", new Boolean(true).toString());
        }

        Log2.debug("TWhisperLinkTransport",
                String.format("Initiating connection to Service: %s Connection Id: %s Channel: %s on Device: %s",
                        service.sid,
                        connectionId,
                        channelName,
                        remoteDevice == null ? "null": remoteDevice.uuid), null);

        requestHeaders.append("\r\n");

        // Checked before anything is written, so a service that requires encryption fails without
        // sending a request.
        checkEncryption(service);

        // Headers must go to the raw transport; writing them through another instance of this
        // class would wrap them in that instance's own handshake and buffering.
        if(! (this.transport instanceof WhisperLinkTransport) ) {
            (new HttpRequestHeaderProtocol(this.transport)).writeString(requestHeaders.toString());
            this.transport.flush();
            Log2.info("TWhisperLinkTransport", "headers written", null);
        } else {
            throw new org.apache.thrift.TException("Must use base layer transport for reading and writing connection headers");
        }
    }

    /**
     * Built lazily over this instance rather than the wrapped transport, so protocol reads and
     * writes pass through the header handling and write buffering here.
     */
    public TProtocol getProtocol() {
        if (protocol == null) {
            protocol = createProtocol(this);
        }
        return protocol;
    }

    @Override
    public void flush() throws TTransportException {
        // When the reply could not be sent, buffered data is kept and nothing is flushed.
        if (writeResponseHeaders()) {
            flushWriteBuffer();
            if (transport.isOpen()) {
                try {
                    transport.flush();
                } catch (Exception e) {
                    // failures while flushing the underlying transport are ignored
                }
            }
        }
    }

    /**
     * Null or "bp" selects the binary protocol; other names are resolved by TransportUtils.
     */
    public final TProtocol createProtocol(TTransport transport) {
        if (protocolName == null || "bp".equals(protocolName))
            return new TBinaryProtocol(transport);
        return TransportUtils.createProtocol(protocolName, transport);
    }

    @Override
    public boolean isOpen() {
        return opened.get() && transport.isOpen();
    }

    /**
     * On a server, appId was read from the client's request headers in acceptConnection.
     */
    @Override
    public String getPeerAppId() {
        // the server side holds the app id the client sent
        return isClient ? super.getPeerAppId() : appId;
    }

    /**
     * Builds, once, a Device describing the peer from the request fields; it throws when no uuid
     * is known. Routes, type and the device-type property are set only when a service hash was
     * received, and the route map stays empty if the channel factory gives no route.
     */
    public Device assembleDevice() {
        if (null == assembledDevice) {
            if (localDevice.uuid == null) {
                // We cannot assemble a device with a null UUID.
                throw new IllegalStateException("Cannot assemble device with a null UUID");
            }
            assembledDevice = new Device();
            assembledDevice.uuid = localDevice.uuid;
            assembledDevice.metadata = accountHint;

            assembledDevice.name = localDevice.name;
            assembledDevice.setVersion(localDevice.version);

            if (StringUtils.isEmpty(this.serviceHash)) {
                Log2.info("TWhisperLinkTransport", "Connection from an older device. Cannot assemble device from header", null);
            } else {
                ChannelFactory factory = ServiceManager.getInstance().getChannelFactory(channelName);
                if (null != factory) {
                    Route route = factory.getRouteFor(connectionMetadata, transport);
                    HashMap<String, Route> routeMap = new HashMap<String, Route>();
                    if (null != route) {

                        routeMap.put(channelName, route);
                    }
                    assembledDevice.routes = routeMap;
                }
                assembledDevice.setType(localDevice.type);
                TransportUtils.setDeviceProperty(assembledDevice, "dev.amazon.device.type", deviceType);
            }
        }
        return assembledDevice;
    }

    /**
     * Opens the wrapped transport if needed and runs the handshake once. A second call after
     * success returns early; after a failure opened stays false, so a retry runs the handshake
     * again.
     */
    public void openConnection() throws TTransportException {
        if (!transport.isOpen())
            transport.open();
        if (opened.get())
            return;

        // Protocol-level failures are logged and wrapped, while WPTException is rethrown unchanged
        // so its code reaches the caller.
        if (this.isClient) {
            try {
                writeRequestHeaders();
            } catch (WPTException x) {
                throw x;
            } catch (TException x) {
                Log2.error("TWhisperLinkTransport", "Open Failure", x);
                throw new TTransportException(x);
            }
        } else {
            try {
                acceptConnection();
            } catch (WPTException x) {
                throw x;
            } catch (TException x) {
                Log2.warn("TWhisperLinkTransport", "Server open error", x);
                throw new TTransportException(x);
            }
        }

        // Must be set before readResponseHeaders, which throws NOT_OPEN unless isOpen is true.
        opened.set(true);

        if (this.isClient) {
            readResponseHeaders();
            // The associated transport is opened only after the reply shows the server accepted
            // and supplied its connection info.
            if( null != associatedTransport)
                associatedTransport.open();
        }

        if (listener != null) {
            listener.onOpen(transport);
        }
    }

    // states: 0 line start, 1 name, 2 before value, 3 value, 4 waiting for LF
    public void parseHeaders(Map<String, String> headers, int index, String response) {
        String name = null;
        char previous = 0;
        int state = 0;
        int mark = -1;
        for (; index < response.length(); ) {
            char c = response.charAt(index);
            switch (state) {
                case 0:
                    if (c != ' ') {
                        state = 1;
                        mark = index;
                    }
                    break;
                case 1:
                    if (c == ':') {
                        name = response.substring(mark, index);
                        state = 2;
                        mark = -1;
                    }
                    break;
                case 2:
                    // An empty value is stored as the empty string.
                    if (c == '\r') {
                        headers.put(name, "");
                        state = 4;
                    } else if (c != ' ') {
                        mark = index;
                        state = 3;
                    }
                    break;
                case 3:
                    if (c == '\r') {
                        headers.put(name, response.substring(mark, index));
                        state = 4;
                    }
                    break;
                case 4:
                    // Only an LF right after the CR ends the line.
                    if (c == '\n' && previous == '\r') {
                        state = 0;
                        mark = -1;
                    }
                    break;
            }
            previous = c;
            index++;
        }
    }

    /**
     * Reads the raw request header block from the wrapped transport, refusing to read it through
     * another instance of this class.
     */
    public String readRequestHeaders() throws org.apache.thrift.TException {
        if(! (this.transport instanceof WhisperLinkTransport)) {
            return (new HttpRequestHeaderProtocol(this.transport)).readString();
        } else {
            throw new org.apache.thrift.TException("Must use base layer transport for reading and writing connection headers");
        }
    }

    public final String readResponseHeader() throws org.apache.thrift.TException {
        if(!(this.transport instanceof WhisperLinkTransport)) {
            return (new HttpResponseHeaderProtocol(this.transport)).readString();
        } else {
            throw new org.apache.thrift.TException("Must use base layer transport for reading and writing response headers");
        }
    }

    /**
     * Runs the server side of the handshake: it reads and parses the request, validates headers
     * and token, asks the acceptor, verifies the service and stores the caller's identity. Each
     * failure writes a status reply before throwing, so the client sees 400, 401, 501 or the
     * validation code instead of a dropped connection.
     */
    public void acceptConnection() throws org.apache.thrift.TException {
        String deviceVersion;
        String protocolHeader;
        String deviceName;
        String serviceId;
        String deviceUuid;
        String remoteDeviceType;
        String bpChannelHeader;
        String assocTransId;
        String appConnVal;
        String sdkLocPubKey = null;
        String sdkRemPubKey = null;
        HashMap<String, String> headers = new HashMap<String, String>(10);

        String request;
        try {
            request = readRequestHeaders();
            needsReadHeaders = false;
        } catch (TWPProtocolException e) {
            responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
            writeResponseHeaders();
            throw new TTransportException(e);
        } catch (TTransportException tte) {
            // End of file while reading the request means the client disconnected, reported as
            // code 699.
            if (tte.getType() == TTransportException.END_OF_FILE) {
                throw new WPTException(699, "Remote side has terminated connection prematurely");
            } else {
                throw new TTransportException(tte);
            }
        } catch (TException x) {
            throw new TTransportException(x);
        }
        int index = request.indexOf("POST /whisperlink ");
        if (index != -1) {
            // 18 is the length of "POST /whisperlink ", so index points at the version text and
            // lineEnd at the CRLF ending the request line.
            index += 18;
            int lineEnd = request.indexOf("\r\n", index);
            if (lineEnd == -1)
                throw new WPTException(604, "Invalid header format.");

            parseHeaders(headers, lineEnd + 2, request);

            // Taken before validation so later logs and errors carry the client's id.
            connectionId = headers.get("x-amzn-connection-id");

            Log2.debug("TWhisperLinkTransport", String.format("Incoming connection from Device: %s to Service: %s  Connection Id: %s Channel: %s",
                    headers.get("x-amzn-dev-uuid"),
                    headers.get("x-amzn-svc-uuid"),
                    connectionId,
                    headers.get("x-amzn-channel")), null);

            // If validateHeaders already wrote a reply, such as 505 for an unknown device,
            // needsWriteHeaders is false and this 401 is not sent.
            try {
                authResult = validateHeaders(headers);
            } catch (Exception e) {
                Log2.error("TWhisperLinkTransport" , "Exception validating headers:" , e);
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                writeResponseHeaders();
                throw e;
            }

            serviceId = headers.get("x-amzn-svc-uuid");
            deviceName = headers.get("x-amzn-dev-name");
            deviceUuid = headers.get("x-amzn-dev-uuid");
            remoteDeviceType = headers.get("x-amzn-dev-type");
            deviceVersion = headers.get("x-amzn-dev-version");
            appId = headers.get("x-amzn-cli-app-id");
            bpChannelHeader = headers.get("x-amzn-channel");
            sdkLocPubKey = headers.get("x-amzn-loc-pub-key");
            sdkRemPubKey = headers.get("x-amzn-rem-pub-key");
            protocolHeader = headers.get("x-amzn-protocol");
            assocTransId = headers.get("x-amzn-assoc-trans-id");

            serviceHash = headers.get("x-amzn-svc-hash");
            connectionMetadata = headers.get("x-amzn-connection-metadata");
            accountHint = headers.get("x-amzn-account-hint");
            deviceType = headers.get("x-amzn-amzn-dev-type");
            appConnVal = headers.get("x-amzn-app-conn");
            // When the version cannot be parsed, the connection-info fields are cleared, so
            // assembleDevice finds no service hash and builds no routes.
            String value = headers.get("x-amzn-connection-version");
            if (value != null) {
                try {
                    connectionVersion = Integer.valueOf(value);
                } catch (NumberFormatException e) {
                    Log2.warn("TWhisperLinkTransport", new StringBuilder("Could not parse Connection Info Version. Info from this connection will not be used :").append(e.getMessage()).toString(), null);
                    serviceHash = null;
                    connectionMetadata = null;
                    accountHint = null;
                    deviceType = null;

                }
            }

        } else {
            deviceName = null;
            serviceId = null;
            deviceUuid = null;
            remoteDeviceType = null;
            deviceVersion = null;
            bpChannelHeader = null;
            sdkLocPubKey = null;
            sdkRemPubKey = null;
            protocolHeader = null;
            assocTransId = null;
            appConnVal = null;
        }

        // Service id, device name, uuid and type are required; a missing one gets a 400 reply and
        // code 650.
        if (serviceId == null || deviceName == null || deviceUuid == null || remoteDeviceType == null) {
            responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
            writeResponseHeaders();

            throw new WPTException(650, String.format("Bad request for Connection Id: %s", connectionId));
        }

        Log2.debug("TWhisperLinkTransport", new StringBuilder("Connection accepted for: sid: ").
                append(serviceId).append(" UUID: ").
                append(deviceUuid).
                append(" APPID: ").
                append(appId).append(" Device Type: ").
                append(remoteDeviceType).append(" Connection Id: ").
                append(connectionId).append(" Channel: ").append(bpChannelHeader).toString(), null);
        int result = -1;

        // Without an acceptor every request is accepted; any result other than 200 is answered
        // with 400 below.
        if (acceptor != null) {
            result = acceptor.resolve(serviceId, deviceUuid, deviceName, remoteDeviceType);
        } else {
            result = HttpURLConnection.HTTP_OK;
        }

        // The service must also exist on this device; a failure is answered with 401.
        if(result == HttpURLConnection.HTTP_OK) {
            try {
                verifyService(serviceId);
            } catch (Exception e) {
                responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                writeResponseHeaders();
                throw e;
            }
        }

        if (result == HttpURLConnection.HTTP_OK) {
            responseCode = HttpURLConnection.HTTP_OK;
            // The caller's identity is stored into service and localDevice, which assembleDevice
            // reads later.
            service.sid = serviceId;
            localDevice.uuid = deviceUuid;
            localDevice.name = deviceName;
            try {
                // A non-numeric type or version is answered as a bad request.
                localDevice.setType(Integer.parseInt(remoteDeviceType));
                if (deviceVersion != null)
                    localDevice.setVersion(Integer.parseInt(deviceVersion));
            } catch (NumberFormatException e) {
                responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
                writeResponseHeaders();
                throw new WPTException(650, String.format("Bad request for Connection Id: %s", connectionId));
            }

            // The server builds and opens the associated transport itself, then returns its
            // connection info in a response header that the client's readResponseHeaders uses to
            // connect. A missing factory, transport or info fails without writing a reply.
            channel = assocTransId;
            if (null != channel) {
                ChannelFactory channelFactory =
                        ServiceManager.getInstance().getChannelFactory(assocTransId);

                if (null == channelFactory) {
                    throw new TTransportException("Could not find factory for channel :" + assocTransId);
                }
                TransportConfig.Builder configBuilder = new TransportConfig.Builder();
                configBuilder.timeoutMillis = 0; // no timeout
                configBuilder.retryCount = 0; // do not retry

                TTransport newTransport = channelFactory.createTransport(configBuilder.build());

                if (null == newTransport) {
                    throw new TTransportException("Could not create transport for channel :" + assocTransId);
                }

                newTransport.open();
                String connInfo = channelFactory.getConnectionInfo(newTransport);

                if (null == connInfo) {
                    throw new TTransportException("Could not create connection info for channel :" + assocTransId);
                }
                // Stored before the reply is sent so close releases it along with the wrapped
                // transport.
                associatedTransport = newTransport;
                // so that this newly created transport can be closed
                Log2.debug("TWhisperLinkTransport", new StringBuilder("Associated transport requested :").
                        append(assocTransId).
                        append(". Associated transport :").
                        append(associatedTransport).
                        append(": string :").
                        append(connInfo).toString(), null);
                if (!StringUtils.isEmpty(connInfo)) {
                    if( null == responseHeaders) {
                        responseHeaders = new HashMap<String, String>(1);

                    }
                    responseHeaders.put("x-amzn-assoc-trans-port", connInfo);
                }
            }
            // A requested protocol that cannot be created is answered with 501; without the header
            // the binary protocol from getProtocol is used.
            if (protocolHeader != null) {
                protocolName = protocolHeader;
                protocol = TransportUtils.createProtocol(protocolHeader, this);
                if (protocol == null) {
                    responseCode = HttpURLConnection.HTTP_NOT_IMPLEMENTED;
                    writeResponseHeaders();
                    throw new WPTException(605, new StringBuilder("Unsupported Protocol: ").append(protocolName).toString());
                }
            }

            if (this.isServerSide) {
                if (!StringUtils.isEmpty(bpChannelHeader))
                    channelName = bpChannelHeader;
                if (!StringUtils.isEmpty(sdkLocPubKey) &&
                        !StringUtils.isEmpty(sdkRemPubKey)) {
                    localPubKey = sdkLocPubKey;
                    remotePubKey = sdkRemPubKey;
                }
            }

            // The client sends "true" when it wants direct connection info; any other text parses
            // as false.
            if (appConnVal != null) {
                appConnEnabled = Boolean.parseBoolean(appConnVal);
            }
        } else {
            responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
            writeResponseHeaders();
            throw new TTransportException(String.format("Request failed: %d for Connection Id: %s", result, connectionId));
        }

    }

    /**
     * Requires service and device uuids and a numeric service version when present, then checks
     * the token when an AuthTokenManager is registered. A success returns 0; the failures it
     * recognizes write a 401 or 505 reply before throwing AuthorizationException. With no token
     * manager, header checks alone decide.
     */
    public int validateHeaders(HashMap<String, String> headers)
            throws AuthorizationException, TTransportException {
        String uuid = headers.get("x-amzn-svc-uuid");
        if (uuid == null)
            throw new WPTException(602, "Invalid ServiceID in header");

        uuid = headers.get("x-amzn-dev-uuid");
        if (uuid == null)
            throw new WPTException(603, "Invalid Device UUID in header");

        if (headers.containsKey("x-amzn-svc-version")) {
            try {
                Short.valueOf(headers.get("x-amzn-svc-version"));
            } catch (NumberFormatException e) {
                throw new WPTException(601, "Invalid version in header");
            }
        }

        // A server side adopts the channel from the request before the token check, which receives
        // channelName.
        String channel = headers.get("x-amzn-channel");
        if (!StringUtils.isEmpty(channel) && this.isServerSide) {
            this.channelName = channel;
        }
        Log2.info("TWhisperLinkTransport", new StringBuilder("validateHeaders channel:").append(channelName)
                .append(";delegate:").append(transport).toString(), null);
        if (ServiceManager.getInstance().hasService(AuthTokenManager.class)) {
            //skip validation on server side connections that have already been established.
            if (null != authToken && isServerSide) {
                return authResult;
            } else {
                AuthTokenManager tokenManager = ServiceManager.getInstance().getService(AuthTokenManager.class);
                Object receivedToken = tokenManager.extractToken(headers);
                // The received token is checked when present, otherwise the token this instance
                // already holds.
                TokenValidation.AuthCheckResult status = tokenManager.checkToken(transport, null != receivedToken ? receivedToken : authToken, channelName, headers);
                int responseCode_set = 0;
                // 401 is the default reply; only the unknown-device case changes it to 505.
                int responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                // Check the outcome
                if (null == status) {
                    Log2.recordMetric(null, "TOKEN_VALIDATION_RESULT_NULL", Log2.LogMetrics.MetricType.COUNTER, 1.0);
                    Log2.error("TWhisperLinkTransport", "checkToken returned null result. Responding back with UNAUTHORIZED failure.", null);
                    throw new AuthorizationException("checkToken returns null result");
                } else if (TokenValidation.AuthStatus.SUCCESS.equals(status.authStatus)) {
                    // On success a received token replaces the held one, so later checks on this
                    // instance use it.
                    if (null != receivedToken) {
                        authToken = receivedToken;
                    }
                    return 0;
                } else {
                    if (TokenValidation.AuthStatus.INVALID_AUTHORIZATION_RECORD.equals(status.authStatus)) {
                        Log2.error("TWhisperLinkTransport", "Request used invalid token. Responding back with UNAUTHORIZED failure.", null);
                        responseCode_set = 1;
                    } else if (TokenValidation.AuthStatus.NO_AUTHORIZATION_RECORD.equals(status.authStatus)) {
                        Log2.error("TWhisperLinkTransport",
                                "Request expected local device to have a record, it did not. Responding back with UNAUTHORIZED failure.", null);
                        responseCode_set = 1;
                    } else if (TokenValidation.AuthStatus.NOT_AUTHORIZED.equals(status.authStatus)) {
                        Log2.error("TWhisperLinkTransport",
                                "Requesting device access level too low. Responding back with UNAUTHORIZED failure.", null);
                        responseCode_set = 1;
                    } else if (TokenValidation.AuthStatus.INVALID_NONCE.equals(status.authStatus)) {
                        Log2.error("TWhisperLinkTransport",
                                "Requesting device has invalid nonce. Responding back with UNAUTHORIZED failure.", null);
                        responseCode_set = 1;
                    } else if (TokenValidation.AuthStatus.UNKNOWN_DEVICE.equals(status.authStatus)) {
                        Log2.error("TWhisperLinkTransport",
                                "Requesting device is not known. " +
                                        "Responding back with HTTP_NO_CALLER_DEVICE failure.", null);
                        responseCode = 505;
                        responseCode_set = 1;
                    }

                    // The metric name carries the status, so each failure kind is counted apart.
                    Log2.recordMetric(null, "TOKEN_VALIDATION_RESULT_" + status.authStatus,
                            Log2.LogMetrics.MetricType.COUNTER, 1.0);
                    // A status not listed above writes no reply here, leaving acceptConnection to
                    // answer with 401.
                    if (responseCode_set != 0) {
                        this.responseCode = responseCode;
                        writeResponseHeaders();
                    }
                    throw new AuthorizationException("Token invalid, error: " + status.authStatus);

                }
            }
        }

        return 0;
    }

    @Override
    public void open() throws TTransportException {
        openConnection();
    }

    // Check encryption against service requrements
    public final void checkEncryption(final Description service) throws TTransportException {

        final boolean requireEncrypt = TransportUtils
                .requiresEncryption(service.security);

        if (requireEncrypt) {
            throw new TTransportException("Cannot allow service " +
                    "requiring encryption over unsecure port.  " +
                    "Service:" + service.sid);
        }

    }

    /**
     * Writes pending bytes to the wrapped transport and starts a fresh buffer; an empty buffer
     * writes nothing. It locks writeLock itself, so it is safe to call both from write, which
     * already holds the lock, and from flush.
     */
    public final void flushWriteBuffer() throws TTransportException {
        synchronized (writeLock) {
            if (writeBufferLength <= 0)
                return;
            transport.write(writeBuffer, 0, writeBufferLength);
            writeBuffer = new byte[WRITE_BUFFER_SIZE];
            writeBufferLength = 0;
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        // The reply is consumed on the first read, so payload reads start after the headers; later
        // calls skip this because needsReadHeaders is false.
        readResponseHeaders();
        return transport.read(buf, off, len);
    }

    @Override
    public int readAll(byte[] buf, int off, int len) throws TTransportException {
        readResponseHeaders();
        return transport.readAll(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        // Writing before open is only logged; the data is still buffered or written.
        if (!isOpen())
            Log2.debug("TWhisperLinkTransport", "Transport not open, and writing", null);
        // The server reply must precede payload; when it could not be sent, the bytes are
        // discarded.
        if (writeResponseHeaders()) {
            synchronized (writeLock) {
                // With 1000 bytes buffered, a 600-byte write first flushes because 1600 exceeds
                // 1470 and then buffers; a 2000-byte write flushes the buffer and goes straight to
                // the wrapped transport, keeping byte order.
                if (len > WRITE_BUFFER_SIZE) {
                    flushWriteBuffer();
                    transport.write(buf, off, len);
                } else {
                    if (writeBufferLength + len > WRITE_BUFFER_SIZE)
                        flushWriteBuffer();
                    System.arraycopy(buf, off, writeBuffer, writeBufferLength, len);
                    writeBufferLength += len;
                }
            }
        }
    }


}
