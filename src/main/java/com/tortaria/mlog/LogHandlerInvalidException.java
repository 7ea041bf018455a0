/*
 * Unchecked error for a handler class name that is empty or unusable.
 */
package com.tortaria.mlog;

/**
 * 日志处理器非法
 */
public class LogHandlerInvalidException extends RuntimeException{
    public LogHandlerInvalidException() {
        super();
    }

    public LogHandlerInvalidException(String message) {
        super(message);
    }
}
