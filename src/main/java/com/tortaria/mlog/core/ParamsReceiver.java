/*
 * Runtime side of the generated logging code, held as one lazily created instance that loads
 * mlog.json from the classpath, creates the configured LogHandler objects and, when enabled, a
 * thread pool. transfer opens a MethodInvokeLog under the call's id in a shared cache; submit or
 * submitVoid later removes it, records elapsed time and return value, and passes it to a handler
 * picked by class name or alias, on the caller's thread or on the pool. Each id needs its transfer
 * before its one submit.
 */
package com.tortaria.mlog.core;

import com.tortaria.mlog.Utils;
import com.tortaria.mlog.exception.LogHandlerInvalidException;
import com.tortaria.mlog.exception.MLogConfigFileReadException;
import com.tortaria.mlog.handler.LogHandler;
import com.alibaba.fastjson.JSON;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 该类用于构建日志日志实体和调用日志处理器
 */
public final class ParamsReceiver {

    /**
     * 配置文件名
     */
    public static final String CONFIG_FILE = "mlog.json";

    /**
     * 通过内部类延迟初始化，该类只会被初始化一次
     */
    private ParamsReceiver() {
        // config must be loaded first because handler creation and the pool check read it;
        // exceptions thrown here are unchecked and surface on the first getInstance as an
        // ExceptionInInitializerError from the holder class.
        initConfig();
        initLogHandler();
        if (config.isUseThreadPool()) {
            initThreadPool();
        }
    }

    /**
     * 配置
     */
    private MLogConfig config;

    /**
     * 处理器class(或别名)->处理器实例映射
     */
    private Map<String, LogHandler> logHandlerMap;

    /**
     * 日志实体缓存，id -> 日志实体
     */
    private Map<String, MethodInvokeLog> logCache = new ConcurrentHashMap<>();
    /**
     * 默认处理器
     */
    private LogHandler defaultLogHandler;

    /**
     * 线程池
     */
    private ExecutorService threadPool;

    /**
     * 设置配置
     *
     * @param config 配置
     */
    public void setConfig(MLogConfig config) {
        // Rebuilds handlers from the new config, and the pool whenever it is enabled; an existing
        // pool is shut down, so its queued entries still run but it takes no new ones.
        this.config = config;
        initLogHandler();
        if (config.isUseThreadPool()) {
            if (null != threadPool) {
                threadPool.shutdown();
            }
            initThreadPool();
        }
    }

    /**
     * 设置线程池
     *
     * @param threadPool 线程池
     */
    public void setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }

    private void initConfig() {
        // Resolved through the class loader, so the file must sit at the classpath root.
        URL configUrl = ParamsReceiver.class.getClassLoader().getResource(CONFIG_FILE);
        if (null == configUrl) {
            System.err.println("[MLog] The configuration file " + CONFIG_FILE + " was not found and the default configuration will be used\n"
                    + Utils.getDefaultConfigStr());
            // The printed JSON is only a sample; the active config is a fresh MLogConfig with its
            // own defaults.
            config = new MLogConfig();
        } else {
            try (InputStream inputStream = configUrl.openStream()) {
                config = JSON.parseObject(inputStream, MLogConfig.class);
            } catch (Exception e) {
                throw new MLogConfigFileReadException("Failed to read the configuration file " + CONFIG_FILE, e);
            }
        }
    }

    private void initLogHandler() {
        try {
            // Needs an accessible no-argument constructor; the default handler is kept apart from
            // the map, so it is not found by name unless also listed.
            defaultLogHandler = (LogHandler) Class.forName(config.getDefaultHandleClass()).newInstance();
        } catch (Exception e) {
            throw new LogHandlerInvalidException(config.getDefaultHandleClass() + " is not a valid handler class", e);
        }
        // A new map on each call, so setConfig drops the handlers of the previous config.
        logHandlerMap = new HashMap<>(4);
        if (Utils.isNotEmptyCollection(config.getHandleClasses())) {
            for (MLogConfig.LogHandleClass cls : config.getHandleClasses()) {
                LogHandler logHandler;
                try {
                    logHandler = (LogHandler) Class.forName(cls.getClassName()).newInstance();
                } catch (Exception e) {
                    throw new LogHandlerInvalidException(cls.getClassName() + " is not a valid handler class", e);
                }
                logHandlerMap.put(cls.getClassName(), logHandler);
                if (Utils.isNotBlank(cls.getAlias())) {
                    // Rejects an alias equal to any key already present, such as an earlier alias
                    // or a class name listed before it.
                    if (logHandlerMap.containsKey(cls.getAlias())) {
                        throw new LogHandlerInvalidException("The alias repeat -> " + cls.getAlias());
                    }
                    logHandlerMap.put(cls.getAlias(), logHandler);
                }
            }
        }
    }

    private void initThreadPool() {
        MLogConfig.ThreadPoolConfig poolConfig = config.getThreadPoolConfig();
        if (null == poolConfig) {
            poolConfig = new MLogConfig.ThreadPoolConfig();
        }
        threadPool = new ThreadPoolExecutor(poolConfig.getCorePoolSize(),
                poolConfig.getMaximumPoolSize(),
                poolConfig.getKeepAliveTime(),
                poolConfig.getUnit(),
                new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder()
                        .setNameFormat(poolConfig.getNameFormat())
                        .setDaemon(poolConfig.getDaemon())
                        .build());
    }

    /**
     * 用于参数传递的方法，其调用关系如下:<br>
     * <pre>
     * public void test1(int a, String b) {
     *     String m$id$2 = Utils.uuid();
     *     ParamsReceiver.transfer(m$id$2,"com.tortaria.mlog.example.TestMLog","test1","a",a,"b",b);
     *     try {
     *         m$method$1(a,b);
     *     } finally {
     *         ParamsReceiver.submitVoid(m$id$2,null);
     *     }
     * }
     *
     *  // 以静态方法调用
     * public static void transfer(String id, String className, String methodName, Object... params)
     * </pre>
     *
     * @param id     用于匹配对应方法的唯一id
     * @param params 参数键值对，第一个参数为键，第二个参数为值，一直递进，注意要为偶数个
     */
    public static void transfer(String id, String className, String methodName, Object... params) {
        MethodInvokeLog log;
        if (Utils.isEmptyArray(params)) {
            log = new MethodInvokeLog(LocalDateTime.now(), className, methodName);
        } else {
            // Reads name-value pairs, advancing i twice per round: ("a", 1, "b", "x") gives {a=1,
            // b=x}; an odd count throws ArrayIndexOutOfBoundsException at params[++i].
            Map<Object, Object> paramsMap = new HashMap<>(params.length / 2);
            for (int i = 0; i < params.length; i++) {
                paramsMap.put(params[i], params[++i]);
            }
            log = new MethodInvokeLog(LocalDateTime.now(), className, methodName, paramsMap);
        }
        // Until submit, executionMilliseconds holds the start time in epoch milliseconds; the
        // first logged call also creates the singleton here.
        getInstance().logCache.put(id, log.setExecutionMilliseconds(System.currentTimeMillis()));
    }

    /**
     * 提交返回值为非void的日志实体
     *
     * @param id              用于匹配对应方法的唯一id
     * @param handleClassName 处理器类名，为空则使用默认处理器
     * @param returnVal       方法返回值
     */
    public static void submit(String id, String handleClassName, Object returnVal) {
        ParamsReceiver receiver = getInstance();
        long now = System.currentTimeMillis();
        // The mode is read from config on every call, so a later setConfig changes it for
        // subsequent calls.
        if (receiver.config.isUseThreadPool()) {
            // 放入线程池运行
            receiver.threadPool.execute(() -> submit(receiver, id, handleClassName, returnVal, now));
        } else {
            submit(receiver, id, handleClassName, returnVal, now);
        }
    }

    /**
     * 提交返回值为void的日志实体
     *
     * @param id              用于匹配对应方法的唯一id
     * @param handleClassName 处理器类名，为空则使用默认处理器
     */
    public static void submitVoid(String id, String handleClassName) {
        submit(id, handleClassName, null);
    }


    /**
     * Runs on the pool thread when the pool is enabled; now is the end time taken by the caller,
     * so elapsed time leaves out queueing delay. The entry is removed, so a second submit for the
     * same id finds none and throws NullPointerException.
     */
    private static void submit(ParamsReceiver receiver, String id, String handleClassName, Object returnVal, long now) {
        MethodInvokeLog methodInvokeLog = receiver.logCache.remove(id);
        methodInvokeLog.setExecutionMilliseconds(now - methodInvokeLog.getExecutionMilliseconds())
                .setReturnVal(returnVal);
        receiver.handle(handleClassName, methodInvokeLog);
    }

    /**
     * 选取处理器对日志实体进行处理
     *
     * @param handleClassName 处理器class名，为空则使用默认处理器
     * @param methodInvokeLog 日志实体
     */
    public void handle(String handleClassName, MethodInvokeLog methodInvokeLog) {
        // Without the pool, an exception here is thrown from the generated finally block and
        // replaces any exception the original method threw; with the pool it stays on the worker
        // thread.
        if (Utils.isBlank(handleClassName)) {
            defaultLogHandler.handle(methodInvokeLog);
        } else {
            LogHandler logHandler = logHandlerMap.get(handleClassName);
            if (null == logHandler) {
                throw new LogHandlerInvalidException(handleClassName + " is not a valid handler class");
            }
            logHandler.handle(methodInvokeLog);
        }
    }

    public static ParamsReceiver getInstance() {
        return Instance.PARAMS_RECEIVER;
    }

    private static final class Instance {
        /**
         * Class initialization runs this once, on the first getInstance, and makes concurrent
         * first callers see the same instance.
         */
        private static final ParamsReceiver PARAMS_RECEIVER = new ParamsReceiver();
    }
}
