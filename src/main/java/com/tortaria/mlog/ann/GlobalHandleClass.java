/*
 * Names the fallback LogHandler class used for MLog methods when neither the method nor its class
 * sets one.
 */
package com.tortaria.mlog.ann;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 全局的日志处理方法，默认类上使用这个去指定默认的处理器
 * 在方法上，类上未指定使用的日志处理器则使用当前注解类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GlobalHandleClass {
    String className();
}
