/*
 * Runs a three-step job: before runs on the calling thread, then background and after run together
 * as one task on a shared thread pool. Each subclass supplies all three steps, and execute chains
 * them by passing each result to the next step.
 */
package com.norletra.asynctask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步线程任务模板，使用线程池执行后台任务
 */
public abstract class AsyncTask<R1, R2> {

    /**
     * 后台执行的方法，必须被子类实现
     *
     * @param param before的返回值
     */
    public abstract R2 background(R1 param);

    public abstract void after(R2 result);

    public abstract R1 before();

    /**
     * This one fixed pool of 20 threads is static, so every subclass and instance shares it. At
     * most 20 background steps run at once, and any others wait in its queue.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(20);

    /**
     * 在当前线程执行before，然后在线程池中执行background，最后执行after
     */
    public void execute() {
        // If before throws, its stack trace is printed and nothing is submitted.
        try {
            R1 result = before();
            pool.execute(() -> {
                R2 r = null;
                try {
                    r = background(result);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Because after runs in finally, it is still called when background throws,
                    // and it then receives null.
                    after(r);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
