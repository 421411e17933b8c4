/*
 * Reads an HTTP status line for HttpHeaderProtocol: it requires a leading 'H', copies the next
 * eight bytes, then copies bytes through the first CRLF, and returns 2 so header parsing begins
 * just after that CRLF.
 */
package app.cache.transport;

import com.amazon.whisperlink.transport.TWPProtocolException;

import java.io.ByteArrayOutputStream;

import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class HttpResponseHeaderProtocol extends HttpHeaderProtocol {
    public HttpResponseHeaderProtocol(TTransport trans) {
        super(trans);
    }

    @Override
    public int readStartLine(ByteArrayOutputStream buffer) throws TProtocolException,
            TTransportException {
        //HTTP/1.1 200 OK <cr><lf>
        // Check that we have HTTP now
        trans_.readAll(buffer0, 0, 1);
        if (buffer0[0] != 'H') {
            throw new TWPProtocolException(buffer0[0], TProtocolException.INVALID_DATA,
                    "Response header must start with HTTP");
        }
        buffer.write(buffer0, 0, 1);

        // Read the protocol version
        trans_.readAll(buffer0, 0, 8);
        // For "HTTP/1.1 200 OK\r\n" these eight bytes are "TTP/1.1 ", which leaves "200 OK\r\n"
        // for the loop.
        buffer.write(buffer0, 0, 8);

        // Read the rest of the status line
        int headerByteCount = 0;
        int expecting = 0; // goes between 0 and 1
        while (true) {
            // At most 8191 bytes are read here, because the check runs before each read.
            if (++headerByteCount >= 32 * 256) {
                throw new TProtocolException(TProtocolException.INVALID_DATA,
                        "Response header text too long");
            }
            trans_.readAll(buffer0, 0, 1);
            buffer.write(buffer0, 0, 1);
            // expecting is 1 just after a CR; an LF then ends the line, while any other byte, even
            // a second CR, resets it to 0 without being checked for CR.
            if (expecting == 1) {
                if (buffer0[0] == '\n') {
                    break;
                } else {
                    expecting = 0;
                    continue;
                }
            } else if (expecting != 0) {
                throw new TProtocolException(TProtocolException.INVALID_DATA,
                        "Unknown state reading header.");
            }
            if (buffer0[0] == '\r') {
                expecting = 1;
            }
        }

        // The status line's CRLF has been read; header parsing continues from there.
        return 2;
    }
}
