/*
 * Spring component whose two LogWriter methods have empty bodies, so calls to it record nothing.
 */
package com.norletra.vo;

import com.norletra.enums.LogLvlEnum;

import org.springframework.stereotype.Component;

@Component
public class LogWriterImpl implements LogWriter {

    @Override
    public void insertLog(LogLvlEnum logLvl, String msg) {
    }

    @Override
    public void insertLog(LogLvlEnum logLvl, Throwable e) {
    }

}
