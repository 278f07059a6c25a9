/*
 * Sends one log entry, given as text or as a throwable, to each LogWriter in a list. A writer that
 * throws, or a null list, ends the loop, so later writers get nothing. The exception is logged
 * here and not passed to the caller.
 */
package com.norletra.vo;

import com.norletra.enums.LogLvlEnum;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogWriterUtil {

    private static Log logger = LogFactory.getLog(LogWriterUtil.class);

    public static void writeErrorLog(List<LogWriter> logWriters, LogLvlEnum logLvl, String msg) {
        try {
            for (LogWriter logWriter : logWriters) {
                logWriter.insertLog(logLvl, msg);
            }
        } catch (Exception ex) {
            logger.error(ex, ex);
        }
    }

    public static void writeErrorLog(List<LogWriter> logWriters, LogLvlEnum logLvl, Throwable e) {
        try {
            for (LogWriter logWriter : logWriters) {
                logWriter.insertLog(logLvl, e);
            }
        } catch (Exception ex) {
            logger.error(ex, ex);
        }
    }

}
