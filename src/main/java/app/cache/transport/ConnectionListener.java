package app.cache.transport;

import org.apache.thrift.transport.TTransport;

/**
 * Told when a WhisperLinkTransport has finished its handshake.
 */
public interface ConnectionListener {
    void onOpen(TTransport transport);
}
