/*
 * An around aspect on every method of classes in a controller package under com.norletra, which
 * fills in session user arguments and warns about slow calls. Before the call it reads NeedLogin
 * from the method, or else from its class. When that annotation asks to intercept, each parameter
 * whose first annotation is SessionUserParam and whose type can hold NeedLogin's user class gets
 * the session user read from the current request. It then runs the method with those arguments
 * and, in a finally block, warns when the rounded elapsed seconds exceed SLOW_LIMIT.
 */
package com.norletra.spring.component;

import com.norletra.annotation.Description;
import com.norletra.annotation.NeedLogin;
import com.norletra.annotation.SessionUserParam;
import com.norletra.spring.redis.SessionUserInfo;
import com.norletra.util.Util;
import com.norletra.vo.LogWriter;
import com.norletra.vo.SessionUser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 控制器监控
 */
@Component
@Aspect
@Order(value = 1)
public class ControllerMonitoring {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 缓慢的请求限制
     */
    private static final int SLOW_LIMIT = 5;

    /**
     * 【注入】日志写入
     */
    @Resource
    List<LogWriter> logWriters;

    /**
     * SessionUser 操作对象类
     */
    @Resource
    public SessionUserInfo sessionUserInfo;

    /**
     * 对controller的所有方法有效
     */
    @Pointcut("execution(* com.norletra..*.controller..*.*(..))")
    public void pointMethod() {
    }

    /**
     * 方法总拦截
     *
     * @param pjp
     * @return
     * @throws Throwable
     */
    @Around("pointMethod()")
    public Object total(ProceedingJoinPoint pjp) throws Throwable {
        // The start time is taken before the injection work, so the measured time includes it.
        long time1 = System.nanoTime();
        Object target = pjp.getTarget();
        Class<?> beanType = target.getClass();
        // Entries of this array are replaced below, and the same array is passed to proceed.
        Object[] args = pjp.getArgs();
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Method thisMethod = signature.getMethod();
        Class[] parameterTypes = signature.getParameterTypes();
        Annotation[][] parameterAnnotations = thisMethod.getParameterAnnotations();

        try {
            // 尝试注入session user
            NeedLogin needLogin = thisMethod.getAnnotation(NeedLogin.class);
            if (needLogin == null) {
                // An annotation on the method takes precedence over one on the class.
                needLogin = beanType.getAnnotation(NeedLogin.class);
            }
            if (needLogin != null && needLogin.intercept() && Util.isArrayNotEmpty(parameterTypes)) {
                for (int i = 0; i < parameterTypes.length; i++) {
                    Class clazz = parameterTypes[i];
                    Annotation paramAnnotation = null;
                    // Only a parameter's first annotation is looked at, so SessionUserParam placed
                    // after another annotation is not recognised.
                    if (Util.isArrayNotEmpty(parameterAnnotations[i])) {
                        // 只取第一个
                        paramAnnotation = parameterAnnotations[i][0];
                    }
                    // The parameter type must equal NeedLogin's class or be a supertype of it: a
                    // parameter typed SessionUser matches when value() is a subclass.
                    if (clazz.isAssignableFrom(needLogin.value()) && paramAnnotation != null && paramAnnotation.annotationType() == SessionUserParam.class) {
                        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
                        // The lookup uses the parameter's declared type, not value(); if there is
                        // no session the argument becomes whatever getSessionUser returns for that
                        // case.
                        SessionUser user = sessionUserInfo.getSessionUser(request, clazz);
                        args[i] = user;
                    }
                }
            }
        } catch (Exception e) {
            // An injection failure is only logged; the method still runs with whatever arguments
            // were set so far.
            logger.error("session user注入失败，" + e.getMessage());
        }

        // Stays empty when the method has no Description, so the warning shows empty brackets.
        String methodDescription = "";
        if (thisMethod.isAnnotationPresent(Description.class)) {
            Description description = thisMethod.getAnnotation(Description.class);
            methodDescription = description.value();
        }

        try {
            // Exceptions from the controller propagate unchanged, and the finally block still
            // times the call.
            return pjp.proceed(args);
        } finally {
            long time2 = System.nanoTime();
            // Rounded to two places: 6,004,000,000 ns gives 6.00 and a warning, while
            // 5,004,000,000 ns gives 5.00, which is not above 5, so nothing is logged.
            BigDecimal b = (new BigDecimal((time2 - time1) / 1000000000.0)).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (b.compareTo(new BigDecimal(SLOW_LIMIT)) > 0) {
                String warn = "【" + methodDescription + "】方法执行耗时过久(" + b + "秒)，位置：" + signature;
                logger.warn(warn);
            }
        }
    }
}
