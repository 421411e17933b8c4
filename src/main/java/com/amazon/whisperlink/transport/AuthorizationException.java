/*
 * A TException that carries only a message and no type code.
 */
package com.amazon.whisperlink.transport;

import org.apache.thrift.TException;

public class AuthorizationException extends TException {
    public AuthorizationException(String message) {
        super(message);
    }
}
