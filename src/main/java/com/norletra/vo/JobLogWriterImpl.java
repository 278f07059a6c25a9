/*
 * Spring component whose two JobLogWriter methods have empty bodies, so calls to it record
 * nothing.
 */
package com.norletra.vo;

import com.norletra.enums.YesNoEnum;

import java.math.BigDecimal;

import org.springframework.stereotype.Component;

@Component
public class JobLogWriterImpl implements JobLogWriter {

    @Override
    public void insertLog(String jobName, YesNoEnum result, BigDecimal useTime, String msg) {
    }

    @Override
    public void insertLog(String jobName, YesNoEnum result, BigDecimal useTime, Throwable e) {
    }

}
