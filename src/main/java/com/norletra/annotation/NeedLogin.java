package com.norletra.annotation;

import com.norletra.vo.SessionUser;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解用于标注controller方法的访问，表示访问需要登录，<br/>
 * 值表示该controller方法应用的sessionUser类
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NeedLogin {
    /**
     * 指定对应的SessionUser类
     *
     * @return
     */
    Class<? extends SessionUser> value();

    /**
     * 指定是否需要拦截
     *
     * @return
     */
    boolean intercept() default true;
}
