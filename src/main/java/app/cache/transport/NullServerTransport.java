/*
 * A server transport whose listen and close do nothing and whose every accept fails with a
 * TTransportException, so it never yields a connection.
 */
package app.cache.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class NullServerTransport extends TServerTransport {
    @Override
    public void listen() {

    }

    @Override
    public void close() {

    }

    @Override
    public TTransport acceptImpl() throws TTransportException {
        throw new TTransportException("Can't accept connections with this transport.");
    }
}
