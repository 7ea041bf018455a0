/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package com.tortaria.mlog.exception;

public class LogHandlerInvalidException extends RuntimeException {

    public LogHandlerInvalidException(String msg) {
        super(msg);
    }

    public LogHandlerInvalidException(String msg,Throwable t){
        super(msg,t);
    }
}
