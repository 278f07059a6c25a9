package com.norletra.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解用于请求防刷功能
 * 该注解可标注在类和方法上
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestProtect {

    /**
     * 防刷策略
     * @return
     */
    String[] value() default {"m-20-10", "h-100-60"};

    /**
     * 拦截标识
     * @return
     */
    int flag() default 1;
}
