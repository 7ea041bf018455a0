/*
 * Serializable record of one call: class, method, argument name-to-value map, start time, elapsed
 * milliseconds and return value, with setters that return this for chaining.
 */
package com.tortaria.mlog.core;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;

public class MethodInvokeLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;

    private String methodName;

    /**
     * Stays null when the method has no parameters, because transfer then uses the constructor
     * without a map.
     */
    private Map<Object, Object> paramMap;

    private LocalDateTime invokeDateTime;

    /**
     * Holds two meanings in turn: transfer stores the start time in epoch milliseconds, and submit
     * replaces it with end minus start, so a start of 1000 and an end of 1250 leave 250.
     */
    private long executionMilliseconds;

    /**
     * For void methods this stays null, since submitVoid passes null.
     */
    private Object returnVal;

    public MethodInvokeLog() {
    }

    public MethodInvokeLog(LocalDateTime invokeDateTime, String className, String methodName) {
        this.className = className;
        this.methodName = methodName;
        this.invokeDateTime = invokeDateTime;
    }

    public MethodInvokeLog(LocalDateTime invokeDateTime, String className, String methodName, Map<Object, Object> paramMap) {
        this.className = className;
        this.methodName = methodName;
        this.invokeDateTime = invokeDateTime;
        this.paramMap = paramMap;
    }

    public String getClassName() {
        return this.className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public MethodInvokeLog setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public Map<Object, Object> getParamMap() {
        return this.paramMap;
    }

    public MethodInvokeLog setParamMap(Map<Object, Object> paramMap) {
        this.paramMap = paramMap;
        return this;
    }

    public LocalDateTime getInvokeDateTime() {
        return this.invokeDateTime;
    }

    public MethodInvokeLog setInvokeDateTime(LocalDateTime invokeDateTime) {
        this.invokeDateTime = invokeDateTime;
        return this;
    }

    public long getExecutionMilliseconds() {
        return executionMilliseconds;
    }

    public MethodInvokeLog setExecutionMilliseconds(long executionMilliseconds) {
        this.executionMilliseconds = executionMilliseconds;
        return this;
    }

    public Object getReturnVal() {
        return returnVal;
    }

    public MethodInvokeLog setReturnVal(Object returnVal) {
        this.returnVal = returnVal;
        return this;
    }
}
