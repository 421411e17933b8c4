package app.cache.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A channel inside this device: services listen on it by sid, and local clients connect to them
 * by sid. The int is a socket timeout in ms (0: none). Factories order by their options' priority.
 */
public interface TransportFactory extends Comparable {
    TServerTransport createServerTransport(String sid, int timeout) throws TTransportException;

    TTransport createClientTransport(String sid, int timeout);

    TServerTransport createListeningTransport(String sid, int timeout) throws TTransportException;

    TTransport createConnectingTransport(String sid, int timeout);

    ChannelOptions getOptions();

    void start();

    void stop();

    boolean isAvailable();

    String getTransportName();
}
