/*
 * Sends one job log message to each writer in a list. The first writer that throws ends the loop,
 * so later writers get nothing; the exception is logged here instead of being passed to the
 * caller.
 */
package com.norletra.vo;

import com.norletra.enums.YesNoEnum;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobLogWriterUtil {

    private static Log logger = LogFactory.getLog(JobLogWriterUtil.class);

    public static void writeErrorLog(List<JobLogWriter> jobLogWriters, String jobName, YesNoEnum result, BigDecimal useTime, String msg) {
        try {
            // A null list throws inside the try, so that too is logged rather than thrown.
            for (JobLogWriter jobLogWriter : jobLogWriters) {
                jobLogWriter.insertLog(jobName, result, useTime, msg);
            }
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

}
