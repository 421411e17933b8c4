package com.amazon.whisperlink.exception;

import org.apache.thrift.transport.TTransportException;

/**
 * Transport error carrying a connection error code (for example 650 bad request, 1005
 * authentication error) as its type.
 */
public class WPTException extends TTransportException {

    public WPTException(int type) {
        super(type);
    }

    public WPTException(int type, String message) {
        super(type, message);
    }

    public WPTException(int type, Throwable cause) {
        super(type, cause);
    }
}
