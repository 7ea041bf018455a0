/*
 * Final LogHandler that prints each MethodInvokeLog to standard output after a fixed marker line.
 */
package com.tortaria.mlog.handler;

import com.tortaria.mlog.core.MethodInvokeLog;
import com.alibaba.fastjson.JSON;

public final class DefaultLogHandler implements LogHandler {


    @Override
    public void handle(MethodInvokeLog methodInvokeLog) {
        // The true flag makes fastjson pretty-print the JSON across multiple indented lines.
        System.out.println("[DEMO] com.tortaria.mlog.handler.DefaultLogHandler print log" + "\n" + JSON.toJSONString(methodInvokeLog, true));
    }
}
