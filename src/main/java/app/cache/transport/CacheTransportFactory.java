/*
 * Supplies the "cache" transport pair. Client-side calls build a new CacheTransport addressed by
 * the service id, while server-side calls hand back one NullServerTransport held in a static
 * field. Options are built lazily with priority 1, and factories order themselves by comparing
 * those options.
 */
package app.cache.transport;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;

public class CacheTransportFactory implements TransportFactory {
    public ChannelOptions options;
    /**
     * Created on the first server-side call and reused by every later call on any factory
     * instance.
     */
    public static NullServerTransport serverTransport;

    @Override
    public TServerTransport createServerTransport(String sid, int timeout) {
        if (serverTransport == null) {
            serverTransport = new NullServerTransport();
        }
        return serverTransport;
    }

    @Override
    public TTransport createClientTransport(String sid, int timeout) {
        return new CacheTransport(sid);
    }

    @Override
    public int compareTo(Object o) {
        // Ordering follows ChannelOptions priority.
        return getOptions().compareTo(((TransportFactory) o).getOptions());
    }

    @Override
    public ChannelOptions getOptions() {
        if (this.options == null) {
            this.options = new ChannelOptions();
            // Priority 1 is below the ChannelOptions default of 10, so in an ascending sort this
            // factory comes before one with default options (1 - 10 = -9).
            options.setPriority(1);

        }
        return this.options;
    }

    @Override
    public TServerTransport createListeningTransport(String sid, int timeout) {
        if (serverTransport == null) {
            serverTransport = new NullServerTransport();
        }
        return serverTransport;
    }

    @Override
    public TTransport createConnectingTransport(String sid, int timeout) {
        return new CacheTransport(sid);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getTransportName() {
        return "cache";
    }
}
