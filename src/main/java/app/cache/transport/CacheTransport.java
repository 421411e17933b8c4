/*
 * Stands in as a Thrift transport that only carries an address: it always reports itself open, its
 * open and close do nothing, and every read or write throws a TTransportException.
 */
package app.cache.transport;

import java.util.Hashtable;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class CacheTransport extends TTransport {
    /**
     * One table shared by every instance, since the field is static.
     */
    public static final Hashtable<String, Object> registry = new Hashtable<>();
    public String address;

    public CacheTransport(String address) {
        this.address = address;
    }


    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public void open() {


    }

    @Override
    public void close() {

    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException("Should not be read!!");
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        throw new TTransportException("Should not be written to!!");
    }


}
