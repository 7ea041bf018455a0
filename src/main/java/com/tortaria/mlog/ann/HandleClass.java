package com.tortaria.mlog.ann;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *　类上使用本注解来指定给内部的日志注解使用的默认处理器
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface HandleClass {
    /**
     * Fully qualified LogHandler class name. A non-empty MLog value overrides it.
     */
    String className();
}
