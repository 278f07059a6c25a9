/*
 * Contract for recording a named job's outcome and duration, with either a message or a throwable.
 */
package com.norletra.vo;

import com.norletra.enums.YesNoEnum;

import java.math.BigDecimal;

/**
 * JOB日志记录器
 */
public interface JobLogWriter {

    void insertLog(String jobName, YesNoEnum result, BigDecimal useTime, String msg);

    void insertLog(String jobName, YesNoEnum result, BigDecimal useTime, Throwable e);

}
