/*
 * Checked exception that carries an integer error code alongside its message; the message-only
 * constructor sets the code to -1.
 */
package com.zalreto.zalreto.net;

/** 带错误码的异常。 */
public class ZalretoException extends Exception {

    private final int code;

    public ZalretoException(String message) {
        this(message, -1);
    }

    public ZalretoException(String message, int code) {
        super(message);
        this.code = code;
    }

    public ZalretoException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
