package com.norletra.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解用于指定允许访问的用户类型
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Authority {

    /**
     * 指定访问该方法应该有的用户类型
     *
     * @return
     */
    int[] value();

    /**
     * 指定是否需要拦截
     *
     * @return
     */
    boolean intercept() default true;
}
