/*
 * Runtime side of the logging. Generated code calls transfer, which forwards to the single shared
 * instance's receive. receive wraps the call details in a MethodInvokeLog stamped with the current
 * time and passes it to a handler. Handlers are looked up by class name, created reflectively once
 * and cached in a concurrent map for later calls.
 */
package com.tortaria.mlog;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 所有由 MLog 注解方法都通过该类记录方法调用日志
 */
public final class ParamsReceiver {
    /** 日志处理器 */
    private Map<String, LogHandler> logHandlerMap = new ConcurrentHashMap<>();

    /** 私有化构造方法，该类只会创建一个对象 */
    private ParamsReceiver(){}

    /**
     * 获取 ParamsReceiver 对象实例，单例模式
     * @return ParamsReceiver 对象实例
     */
    public static ParamsReceiver getInstance() {
        // The holder class is initialized on first use, so the instance is created lazily and only
        // once.
        return Instance.PARAMS_RECEIVER;
    }

    /**
     * 所有由 MLog 注解的方法，都会调用该方法记录方法调用日志
     * @param handleClassName 方法的日志处理器类名
     * @param className 方法所在类名
     * @param methodName 调用的方法
     * @param params 方法的参数
     */
    public static void transfer(String handleClassName,
                                String className, String methodName, Object ... params) {
        getInstance().receive(handleClassName, className, methodName, params);
    }

    public void receive(String handleClassName, String className,
                        String methodName, Object ... params) {
        // An empty name means no handler was resolved for the method, so the failure surfaces each
        // time the method is called.
        if (null == handleClassName || handleClassName.length() == 0) {
            throw new LogHandlerInvalidException(className + "@" + methodName +
                    " don't have default handle class");
        }
        // 获取到对应的日志处理器，调用其 handle 方法
        getHandler(handleClassName).handle(
                new MethodInvokeLog(className, methodName, params, LocalDateTime.now()));
    }

    /**
     * 根据日志处理器指定的类名，返回了应处理器，这里使用缓存机制
     *
     * @param handleClassName 日志处理器指定的类名
     * @return 日志处理器类的实例
     */
    private LogHandler getHandler(String handleClassName) {
        LogHandler logHandler = logHandlerMap.get(handleClassName);
        // 双重检查
        if (null == logHandler) {
            synchronized (this) {
                logHandler = logHandlerMap.get(handleClassName);
                if (null == logHandler) {
                    try {
                        // Needs a LogHandler class reachable through this class's loader, with an
                        // accessible no-arg constructor. On any failure, including a class that is
                        // not a LogHandler, the error is rethrown and nothing is cached, so a
                        // later call tries again.
                        logHandler = (LogHandler) Class.forName(handleClassName).newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new LogHandlerInvalidException("[" + handleClassName + "] is not a valid handler class");
                    }
                    logHandlerMap.put(handleClassName, logHandler);
                }
            }
        }
        return logHandler;
    }


    private static final class Instance {
        private static final ParamsReceiver PARAMS_RECEIVER = new ParamsReceiver();
    }
}
