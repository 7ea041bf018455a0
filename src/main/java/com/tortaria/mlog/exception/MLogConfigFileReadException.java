/*
 * Unchecked exception whose only constructor takes both a message and an underlying cause.
 */
package com.tortaria.mlog.exception;

public class MLogConfigFileReadException extends RuntimeException {
    public MLogConfigFileReadException(String msg, Throwable t) {
        super(msg, t);
    }
}
