/*
 * Callback contract: implementations receive one MethodInvokeLog on each call to handle.
 */
package com.tortaria.mlog.handler;

import com.tortaria.mlog.core.MethodInvokeLog;

public interface LogHandler {
    void handle(MethodInvokeLog methodInvokeLog);
}
