/*
 * Reads and writes the text of an HTTP message head as a single Thrift string. readString has the
 * subclass consume the start line, then readHeaderBlock copies header bytes up to and including
 * the blank line, and the whole head comes back decoded as UTF-8. writeString sends a string's
 * UTF-8 bytes straight to the transport. Struct, field and container markers are no-ops or return
 * null or an empty struct, and every numeric, boolean and binary read or write throws
 * NOT_IMPLEMENTED.
 */
package app.cache.transport;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public abstract class HttpHeaderProtocol extends TProtocol {
    /**
     * Scratch space shared by readHeaderBlock and the subclasses' readStartLine; eight bytes fit
     * the HTTP version read in one call, while other reads use only the first byte.
     */
    public final byte[] buffer0 = new byte[8];

    public HttpHeaderProtocol(TTransport transport) {
        super(transport);
    }

    /**
     * Reads the start line into buffer. Returns the state readHeaderBlock resumes from: 0 if the
     * line's CRLF is still unread, 2 if it has been consumed.
     */
    public abstract int readStartLine(ByteArrayOutputStream buffer) throws TProtocolException, TTransportException;

    /**
     * Caps the bytes read by one readHeaderBlock call and the character count of one writeString.
     */
    static final private int MAX_HEADER_SIZE = 8192;

    /**
     * States: 0 inside a line, 1 after CR, 2 after CRLF, 3 after CRLF CR. It returns on the LF
     * that completes CRLFCRLF. Every byte, including the blank line, goes to buffer. Reading byte by
     * byte leaves any body bytes unread on the transport.
     */
    public final void readHeaderBlock(ByteArrayOutputStream buffer, int state) throws TException {
        // headerLength counts bytes read in this call only, so start-line bytes do not use up the
        // 8192 limit.
        for (int headerLength = 0; headerLength < MAX_HEADER_SIZE; ++headerLength) {
            // readAll reads exactly one byte here or throws.
            trans_.readAll(buffer0, 0, 1);
            buffer.write(buffer0, 0, 1);
            // Example from state 0 on "Host: a\r\n\r\n": CR gives 1, LF gives 2, CR gives 3, and
            // the final LF returns; a CR followed by any other byte drops back to 0.
            switch (state) {
                case 0:
                    if (buffer0[0] == '\r') {
                        state = 1;
                    }
                    break;
                case 1:
                    state = (buffer0[0] == '\n') ? 2 : 0;
                    break;
                // Entering at 2, as after a response status line, means a bare CRLF next ends a
                // head that has no header lines.
                case 2:
                    state = (buffer0[0] == '\r') ? 3 : 0;
                    break;
                case 3:
                    if (buffer0[0] == '\n') {
                        // Done reading headers
                        return;
                    }
                    state = 0;
                    break;
                default:
                    throw new TException("Unknown state reading header");
            }
        }
        // Too long.
        throw new TProtocolException(TProtocolException.INVALID_DATA, "Header data too long.");
    }

    @Override
    public void writeMessageBegin(TMessage tMessage) {

    }

    @Override
    public void writeMessageEnd() {

    }

    @Override
    public void writeStructBegin(TStruct tStruct) {

    }

    @Override
    public void writeStructEnd() {

    }

    @Override
    public void writeFieldBegin(TField tField) {

    }

    @Override
    public void writeFieldEnd() {

    }

    @Override
    public void writeFieldStop() {

    }

    @Override
    public void writeMapBegin(TMap tMap) {

    }

    @Override
    public void writeMapEnd() {

    }

    @Override
    public void writeListBegin(TList tList) {

    }

    @Override
    public void writeListEnd() {

    }

    @Override
    public void writeSetBegin(TSet tSet) {

    }

    @Override
    public void writeSetEnd() {

    }

    @Override
    public void writeBool(boolean b) throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write boolean to headers");
    }

    @Override
    public void writeByte(byte b) throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write byte to headers");
    }

    @Override
    public void writeI16(short i) throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write i16 to headers");
    }

    @Override
    public void writeI32(int i) throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write i32 to headers");
    }

    @Override
    public void writeI64(long i) throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write i64 to headers");
    }

    @Override
    public void writeDouble(double v) throws TProtocolException {
        // Always fails, since writeI64 throws.
        writeI64(Double.doubleToLongBits(v));
    }

    @Override
    public void writeString(String s) throws TException {
        try {
            // The check counts UTF-16 chars, so the encoded bytes can exceed 8192 when characters
            // need more than one byte.
            if (s.length() > MAX_HEADER_SIZE) {
                throw new TException("String write contains more than max chars. " +
                        "Size:" + s.length() + ". Max:" + MAX_HEADER_SIZE);
            }
            byte[] bytes = s.getBytes("UTF-8");
            // No length prefix or terminator is added; the bytes go out as they are.
            trans_.write(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException er) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
            throw new TException("JVM does not support UTF-8");
        }
    }

    @Override
    public void writeBinary(ByteBuffer bytes) throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot write binary data to headers");
    }

    @Override
    public TMessage readMessageBegin() {
        return null;
    }

    @Override
    public void readMessageEnd() {

    }

    @Override
    public TStruct readStructBegin() {
        return new TStruct();
    }

    @Override
    public void readStructEnd() {

    }

    @Override
    public TField readFieldBegin() {
        // This and the container begin methods return null instead of a marker object; only
        // readString yields data.
        return null;
    }

    @Override
    public void readFieldEnd() {

    }

    @Override
    public TMap readMapBegin() {
        return null;
    }

    @Override
    public void readMapEnd() {

    }

    @Override
    public TList readListBegin() {
        return null;
    }

    @Override
    public void readListEnd() {

    }

    @Override
    public TSet readSetBegin() {
        return null;
    }

    @Override
    public void readSetEnd() {

    }

    @Override
    public boolean readBool() throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read boolean from headers");
    }

    @Override
    public byte readByte() throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read byte from headers");
    }

    @Override
    public short readI16() throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read i16 from headers");
    }

    @Override
    public int readI32() throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read i32 from headers");
    }

    @Override
    public long readI64() throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read i64 from headers");
    }

    @Override
    public double readDouble() throws TProtocolException {
        // Always fails, since readI64 throws.
        return Double.longBitsToDouble(readI64());
    }

    @Override
    public String readString() throws TException {
        try {
            // 200 is only an initial capacity; the stream grows as bytes are written.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(200);
            // Start-line and header bytes share one buffer, so the returned text begins with the
            // request or status line.
            int state = readStartLine(buffer);
            readHeaderBlock(buffer, state);

            // Decoding happens only after the blank line is read, so if a read fails partway, the
            // bytes already taken from the transport are not returned.
            return buffer.toString("UTF-8");
        } catch (UnsupportedEncodingException er) {
            throw new TException("JVM does not support UTF-8");
        }
    }

    @Override
    public ByteBuffer readBinary() throws TProtocolException {
        throw new TProtocolException(TProtocolException.NOT_IMPLEMENTED, "Cannot read binary data from headers");
    }
}
