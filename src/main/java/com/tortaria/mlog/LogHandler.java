/*
 * Receives the MethodInvokeLog built each time an MLog-annotated method starts.
 */
package com.tortaria.mlog;

import com.tortaria.mlog.core.MethodInvokeLog;

/**
 * 日志处理器，所有自定义注解日志处理相关的都需要实现这个接口
 */
public interface LogHandler {
    void handle(MethodInvokeLog log);
}
