package app.cache.transport;

import discovery.rpc.Description;
import discovery.rpc.Device;

import java.util.Map;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Optional service (ServiceManager.hasService) that adds authorization tokens to connections.
 */
public interface AuthTokenManager {
    Object createToken(Device remoteDevice, Description service, TTransport transport) throws TTransportException;

    /**
     * Header lines ("name:value\r\n") carrying the token.
     */
    String toHeader(Object token);

    Object extractToken(Map<String, String> headers);

    TokenValidation.AuthCheckResult checkToken(TTransport transport, Object token, String channel, Map<String, String> headers);

    TTransport wrapTransport(TTransport transport, String channel, Description service, Device localDevice,
                             Device remoteDevice, String channelName, String protocol, String serviceHash,
                             int connectionVersion, String connectionMetadata, String accountHint, String deviceType)
            throws TTransportException;

    void clearToken(String deviceUuid);

    /**
     * Token for an internal connection to service.
     */
    Object createAuthToken(Description service) throws TTransportException;

    /**
     * Listening transport on channelName over delegate that checks the tokens of what it accepts.
     */
    WhisperLinkServerTransport createServerTransport(TServerTransport delegate, Resolver resolver, String channelName,
                                                     boolean isDataChannel, boolean reliable) throws TTransportException;
}
