package com.norletra.spring.component;

import com.norletra.annotation.Description;
import com.norletra.annotation.Ignore;
import com.norletra.enums.YesNoEnum;
import com.norletra.vo.JobLogWriter;
import com.norletra.vo.JobLogWriterUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 定时任务拦截监控
 */
@Component
@Aspect
@Order(value = 1)
public class JobMonitoring {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 【注入】项目配置
     */
    @Resource
    ProjectConfig projectConfig;

    /**
     * 【注入】定时任务日志写入
     */
    @Resource
    List<JobLogWriter> jobLogWriters;

    /**
     * 对定时任务 @Scheduled 注解的方法
     */
    @Pointcut("execution(@org.springframework.scheduling.annotation.Scheduled * com.norletra..*.jobtask..*.*(..))")
    public void pointMethod() {
    }

    @Around("pointMethod()")
    public Object total(ProceedingJoinPoint pjp) throws Throwable {
        // On a non-master node the job body never runs.
        if (!projectConfig.isMaster()) {
            return null;
        }
        long time1 = System.nanoTime();
        boolean isok = true;
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Method thisMethod = signature.getMethod();
        boolean ignore = thisMethod.isAnnotationPresent(Ignore.class);
        String methodDescription = "";
        if (thisMethod.isAnnotationPresent(Description.class)) {
            Description description = thisMethod.getAnnotation(Description.class);
            methodDescription = description.value();
        }
        String result = "正常";
        try {
            return pjp.proceed();
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            isok = false;
            // 错误日志
            result = ExceptionUtils.getFullStackTrace(e);
        } finally {
            long time2 = System.nanoTime();
            // Seconds with 2 decimals. For example, 1,234,567,890ns gives 1.23.
            BigDecimal b = (new BigDecimal((time2 - time1) / 1000000000.0)).setScale(2, BigDecimal.ROUND_HALF_UP);
            logger.info("执行自动任务【" + methodDescription + "】完毕，结果：" + (isok ? "成功" : "失败") + "，耗时：" + b + "s");
            // Ignore suppresses only the job log record. The info line above is still written.
            if (!ignore) {
                // 不可忽略
                JobLogWriterUtil.writeErrorLog(jobLogWriters, methodDescription, isok ? YesNoEnum.Y : YesNoEnum.N, b, result);
            }
        }
        // This is reached only after a caught failure.
        return null;
    }
}
