package app.server;

import app.cache.transport.ChannelInfo;
import discovery.rpc.Description;

import org.apache.thrift.TProcessor;

/**
 * A service or callback a WhisperPlayServer hosts: the channels it may be offered on, how its
 * listening transports are made, what the cache channel hands to callers in this process, and
 * its lifecycle.
 */
public interface Callback {
    enum AccessDecision {
        ALLOW, DENY
    }

    AccessDecision checkAccess(ChannelInfo channel);

    /**
     * Socket timeout in ms of the service's listening transports (0: none).
     */
    int getTransportTimeout();

    /**
     * The object put in CacheTransport.registry under the service's sid.
     */
    Object getCacheEntry();

    Description getDescription();

    TProcessor getProcessor();

    void initialize();

    void start();

    void stop();
}
