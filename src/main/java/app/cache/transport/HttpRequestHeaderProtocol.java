/*
 * Reads an HTTP request line for HttpHeaderProtocol: it checks the first byte, copies the method
 * and URI up to the second space, then copies the eight-byte version.
 */
package app.cache.transport;

import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.transport.TWPProtocolException;

import java.io.ByteArrayOutputStream;

import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class HttpRequestHeaderProtocol extends HttpHeaderProtocol {
    public HttpRequestHeaderProtocol(TTransport trans) {
        super(trans);
    }

    @Override
    public int readStartLine(ByteArrayOutputStream buffer) throws TWPProtocolException,
            TTransportException {
        // POST or GET?
        trans_.readAll(buffer0, 0, 1);
        if (buffer0[0] != 'P' && buffer0[0] != 'G') {
            throw new TWPProtocolException(buffer0[0], TProtocolException.INVALID_DATA,
                    "HTTP request must start with POST or GET");
        }
        buffer.write(buffer0, 0, 1);

        // Read until the second space, after the URI
        int URI_AND_SPACE_MAX_LENGTH = 64 + 200;
        int uriFound = 0;
        int uriLength = 0;
        // For "GET /a HTTP/1.1\r\n" this loop reads "ET /a " (6 bytes, two spaces); more than 264
        // bytes fails with 414, the HTTP status for an overlong URI.
        while (uriFound != 2) {
            trans_.readAll(buffer0, 0, 1);
            if (buffer0[0] == ' ') {
                ++uriFound;
            }
            buffer.write(buffer0, 0, 1);
            if (++uriLength > URI_AND_SPACE_MAX_LENGTH) {
                throw new WPTException(414, "URI too long when reading HTTP header");
            }
        }

        // Read the HTTP version
        trans_.readAll(buffer0, 0, 8);
        buffer.write(buffer0, 0, 8);
        // After "HTTP/1.1" the line's CRLF is still on the transport.
        return 0;
    }
}
