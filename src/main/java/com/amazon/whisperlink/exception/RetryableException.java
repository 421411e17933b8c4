package com.amazon.whisperlink.exception;

/**
 * A connection failure that may succeed when tried again. a holds the error to report once the
 * retries run out.
 */
public class RetryableException extends WPTException {
    public final Exception a;

    public RetryableException(String message, Exception a) {
        super(-1, message);
        this.a = a;
    }
}
