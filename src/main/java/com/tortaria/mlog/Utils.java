/*
 * Static helpers for the logging runtime: null-safe emptiness checks for collections, arrays and
 * strings, a random id that pairs a call's start and end records, and a sample configuration
 * rendered as JSON.
 */
package com.tortaria.mlog;

import com.tortaria.mlog.core.MLogConfig;
import com.tortaria.mlog.handler.DefaultLogHandler;
import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Utils {

    private Utils() {
    }

    public static boolean isNotEmptyCollection(Collection collection) {
        return null != collection && collection.size() > 0;
    }

    public static boolean isEmptyArray(Object[] array) {
        return null == array || array.length == 0;
    }

    public static boolean isNotBlank(String str) {
        // trim makes whitespace-only text count as blank, so "  " returns false here.
        return null != str && str.trim().length() > 0;
    }

    public static boolean isBlank(String str) {
        return null == str || str.trim().length() == 0;
    }

    public static String uuid() {
        // A UUID string has 36 characters including four dashes; removing them leaves 32 hex
        // digits.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static String getDefaultConfigStr() {
        MLogConfig mLogConfig = new MLogConfig();
        Set<MLogConfig.LogHandleClass> handleClassList = new HashSet<>(1);
        handleClassList.add(new MLogConfig.LogHandleClass(DefaultLogHandler.class.getName(), "default"));
        mLogConfig.setHandleClasses(handleClassList);
        mLogConfig.setThreadPoolConfig(new MLogConfig.ThreadPoolConfig());
        return JSON.toJSONString(mLogConfig);
    }
}
