package app.cache.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Server transport over another one: listen, close and interrupt go to serverTransport, and a
 * subclass turns what it accepts into its own transport.
 */
public abstract class ServerTransportBase extends TServerTransport {
    public TServerTransport serverTransport;

    public ServerTransportBase(TServerTransport serverTransport) {
        this.serverTransport = serverTransport;
    }

    @Override
    public void listen() throws TTransportException {
        serverTransport.listen();
    }

    @Override
    public void close() {
        serverTransport.close();
    }

    @Override
    public void interrupt() {
        serverTransport.interrupt();
    }
}
