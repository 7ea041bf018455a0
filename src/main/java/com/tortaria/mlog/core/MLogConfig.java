/*
 * Holds the settings read from mlog.json as plain beans, each with a no-argument constructor and
 * getter/setter pairs, so a JSON library can fill them field by field or code can build them
 * directly. Two nested beans carry one registered handler each (class name plus optional alias)
 * and the thread-pool parameters. Fields absent from the file keep their initializers.
 * useThreadPool starts false, the default handler is DefaultLogHandler, and the pool defaults to
 * one core and one maximum thread kept alive sixty seconds, named from mlog-pool-%d and run as
 * daemons.
 */
package com.tortaria.mlog.core;

import com.tortaria.mlog.handler.DefaultLogHandler;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 配置，对应类路径根目录下的 mlog.json；未找到该文件时使用新建的默认配置
 */
public class MLogConfig {

    /**
     * 是否在线程池中异步处理日志
     */
    private boolean useThreadPool;

    /**
     * 默认处理器全类名
     */
    private String defaultHandleClass = DefaultLogHandler.class.getName();

    /**
     * 注册的处理器(全类名及别名)
     */
    private Set<LogHandleClass> handleClasses;

    /**
     * 线程池配置，为空则使用默认线程池配置
     */
    private ThreadPoolConfig threadPoolConfig;

    /**
     * Needed so deserialization can create an empty instance before calling the setters; code that
     * builds a config by hand also starts here.
     */
    public MLogConfig() {
    }

    public boolean isUseThreadPool() {
        return useThreadPool;
    }

    public void setUseThreadPool(boolean useThreadPool) {
        this.useThreadPool = useThreadPool;
    }

    public String getDefaultHandleClass() {
        return defaultHandleClass;
    }

    /**
     * The name is resolved at runtime and may be a simple name such as H; a class that is not a
     * handler, like java.lang.String, is only rejected when the first logged method runs.
     */
    public void setDefaultHandleClass(String defaultHandleClass) {
        this.defaultHandleClass = defaultHandleClass;
    }

    public Set<LogHandleClass> getHandleClasses() {
        return handleClasses;
    }

    /**
     * LogHandleClass defines no equals or hashCode, so entries in this Set are distinct by
     * identity; two entries sharing an alias both stay in the set.
     */
    public void setHandleClasses(Set<LogHandleClass> handleClasses) {
        this.handleClasses = handleClasses;
    }

    public ThreadPoolConfig getThreadPoolConfig() {
        return threadPoolConfig;
    }

    public void setThreadPoolConfig(ThreadPoolConfig threadPoolConfig) {
        this.threadPoolConfig = threadPoolConfig;
    }

    /**
     * 处理器类
     */
    public static class LogHandleClass {

        /**
         * 处理器全类名
         */
        private String className;

        /**
         * 处理器别名，可为空
         */
        private String alias;

        /**
         * Used by deserialization, which then fills the fields through the setters.
         */
        public LogHandleClass() {
        }

        /**
         * Lets code register a handler directly; alias may be null when the handler is chosen only
         * by class name.
         */
        public LogHandleClass(String className, String alias) {
            this.className = className;
            this.alias = alias;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }
    }

    /**
     * 线程池配置，各项对应 ThreadPoolExecutor 的构造参数及线程工厂的设置
     */
    public static class ThreadPoolConfig {

        /**
         * 核心线程数
         */
        private int corePoolSize = 1;

        /**
         * 最大线程数
         */
        private int maximumPoolSize = 1;

        /**
         * 空闲线程存活时间
         */
        private long keepAliveTime = 60L;

        /**
         * 存活时间单位
         */
        private TimeUnit unit = TimeUnit.SECONDS;

        /**
         * 线程名格式，%d 为线程序号
         */
        private String nameFormat = "mlog-pool-%d";

        /**
         * 是否为守护线程，守护线程不阻止程序退出
         */
        private Boolean daemon = Boolean.TRUE;

        /**
         * Every field keeps its initializer unless a setter or the JSON overrides it, so a partial
         * threadPoolConfig object still yields a complete pool setting.
         */
        public ThreadPoolConfig() {
        }

        public int getCorePoolSize() {
            return corePoolSize;
        }

        public void setCorePoolSize(int corePoolSize) {
            this.corePoolSize = corePoolSize;
        }

        public int getMaximumPoolSize() {
            return maximumPoolSize;
        }

        public void setMaximumPoolSize(int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
        }

        public long getKeepAliveTime() {
            return keepAliveTime;
        }

        public void setKeepAliveTime(long keepAliveTime) {
            this.keepAliveTime = keepAliveTime;
        }

        /**
         * In JSON the unit is written as the enum constant name, for example MINUTES.
         */
        public TimeUnit getUnit() {
            return unit;
        }

        public void setUnit(TimeUnit unit) {
            this.unit = unit;
        }

        public String getNameFormat() {
            return nameFormat;
        }

        /**
         * The %d placeholder is filled with the thread's sequence number starting at 0, so
         * async-%d names the first thread async-0.
         */
        public void setNameFormat(String nameFormat) {
            this.nameFormat = nameFormat;
        }

        public Boolean getDaemon() {
            return daemon;
        }

        public void setDaemon(Boolean daemon) {
            this.daemon = daemon;
        }
    }
}
