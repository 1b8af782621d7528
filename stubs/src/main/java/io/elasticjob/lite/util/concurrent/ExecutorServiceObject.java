/*
 * Stand-in for the elastic-job library (io.elasticjob packages, served by no artifact): only the
 * members that the monitor code calls.
 */
package io.elasticjob.lite.util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorServiceObject {

    private final ThreadPoolExecutor threadPoolExecutor;

    public ExecutorServiceObject(String namingPattern, int threadSize) {
        AtomicInteger counter = new AtomicInteger();
        threadPoolExecutor = new ThreadPoolExecutor(threadSize, threadSize, 5L, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(), r -> {
                    Thread thread = new Thread(r, namingPattern + "-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        threadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    public ExecutorService createExecutorService() {
        return threadPoolExecutor;
    }
}
