/*
 * Accepts connections for a named channel by taking each one from the wrapped server transport,
 * wrapping it in a WhisperLinkTransport configured with the channel name, reliability flag and
 * resolver, and opening it before returning it. A failed open closes the wrapper and rethrows;
 * other unexpected failures close the underlying server transport.
 */
package app.cache.transport;

import com.amazon.whisperlink.exception.WPTException;

import app.connection.Log2;

import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class WhisperLinkServerTransport extends ServerTransportBase {
    public String channelName;
    public boolean reliable;
    /**
     * Handed to every accepted WhisperLinkTransport; stays null unless set after construction.
     */
    public Resolver resolver = null;
    public boolean dataChannel;

    @Override
    public TTransport acceptImpl() throws TTransportException {

        Log2.debug("TWhisperLinkServerTransport", "WL Transport AcceptImpl chan=" + channelName, null);

        // Wrap the accepted connection in a WhisperLink transport and open it.
        try {
            TTransport thriftTrans = serverTransport.accept();
            WhisperLinkTransport trans = new WhisperLinkTransport(thriftTrans, null, null, null, null, false, resolver, null,
                    channelName, null, reliable, null, 0, null, null, null);
            try {
                // Opening runs before the transport is returned, so callers only get connections
                // whose open succeeded.
                trans.openConnection();
            } catch (WPTException er) {
                Log2.error("TWhisperLinkServerTransport", "Fail to open TWhisperLinkTransport during TWhisperLinkServerTransport accept", er);
                trans.close();
                throw new WPTException(er.getType(), er);
            } catch (TTransportException er) {
                Log2.error("TWhisperLinkServerTransport", "Fail to open TWhisperLinkTransport during TWhisperLinkServerTransport accept", er);
                trans.close();
                throw new TTransportException(er);
            }
            return trans;
        } catch (WPTException wpt) {
            // WPTException and TTransportException, including those thrown by accept(), pass out
            // unchanged and leave the server transport open.
            throw wpt;
        } catch (TTransportException tpe) {
            throw tpe;
        } catch (Exception er) {
            Log2.debug("TWhisperLinkServerTransport", "Problem accepting connection", er);
            try {
                // Errors from closing are swallowed so that the original exception is the one
                // rethrown.
                serverTransport.close();
            } catch (Exception e) {
                // ignore
            }
            throw new TTransportException(er);
        }
    }

    public WhisperLinkServerTransport(TServerTransport serverTransport, String channelName) {
        super(serverTransport);
        this.channelName = channelName;
        // This constructor leaves dataChannel at false.
        this.reliable = false;
    }

    public WhisperLinkServerTransport(TServerTransport serverTransport, String channelName, boolean isDataChannel, boolean reliable) {
        super(serverTransport);
        this.channelName = channelName;
        this.reliable = reliable;
        this.dataChannel = isDataChannel;
    }

}
