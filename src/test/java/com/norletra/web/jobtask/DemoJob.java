/*
 * Three scheduled methods each increment the shared static runs counter; fail then throws, and
 * quiet carries @Ignore.
 */
package com.norletra.web.jobtask;

import com.norletra.annotation.Description;
import com.norletra.annotation.Ignore;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DemoJob {

    public static final AtomicInteger runs = new AtomicInteger();

    @Description("正常任务")
    @Scheduled(cron = "0 0 0 1 1 ?")
    public void ok() {
        runs.incrementAndGet();
    }

    @Description("失败任务")
    @Scheduled(cron = "0 0 0 1 1 ?")
    public void fail() {
        runs.incrementAndGet();
        throw new IllegalStateException("任务出错");
    }

    @Ignore
    @Scheduled(cron = "0 0 0 1 1 ?")
    public void quiet() {
        runs.incrementAndGet();
    }
}
