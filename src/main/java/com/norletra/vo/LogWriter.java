/*
 * Contract for recording a message or a throwable at a given log level.
 */
package com.norletra.vo;

import com.norletra.enums.LogLvlEnum;

/**
 * 日志记录接口
 */
public interface LogWriter {

    void insertLog(LogLvlEnum logLvl, String msg);

    void insertLog(LogLvlEnum logLvl, Throwable e);

}
