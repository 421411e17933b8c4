package com.amazon.whisperlink.transport;

import org.apache.thrift.protocol.TProtocolException;

/**
 * Connection header that does not start as expected; a is the first byte read.
 */
public class TWPProtocolException extends TProtocolException {
    public final byte a;

    public TWPProtocolException(byte a, int type, String message) {
        super(type, message);
        this.a = a;
    }
}
