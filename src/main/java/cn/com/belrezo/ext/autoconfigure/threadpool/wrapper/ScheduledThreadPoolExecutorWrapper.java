/*
 * Scheduled executor whose four schedule methods wrap each task with TransmittableThreadLocal
 * capture. Values set in the submitting thread are then visible when the task runs on a pool
 * thread. Thread count and shutdown wait come from ScheduledThreadPoolProperties. shutdown blocks
 * its caller until queued work finishes or the timeout passes.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.wrapper;

import cn.com.belrezo.ext.autoconfigure.threadpool.properties.ScheduledThreadPoolProperties;

import com.alibaba.ttl.TtlCallable;
import com.alibaba.ttl.TtlRunnable;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 按 talrevex.threadpool.scheduled 配置创建的定时任务线程池：任务带上提交线程的
 * TransmittableThreadLocal上下文；关闭时最多等待shutdownTimeout毫秒。
 */
public class ScheduledThreadPoolExecutorWrapper extends ScheduledThreadPoolExecutor {

    private final long shutdownTimeout;

    public ScheduledThreadPoolExecutorWrapper(ScheduledThreadPoolProperties properties) {
        // Threads are always named with the default scheduled bean name plus a dash and a counter,
        // whatever name the pool is registered under.
        super(properties.getCoreSize(), new CustomizableThreadFactory(ScheduledThreadPoolProperties.DEFAULT_SCHEDULED_BEAN_NAME + "-"));
        this.shutdownTimeout = properties.getShutdownTimeout();
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return super.schedule(TtlRunnable.get(command), delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return super.schedule(TtlCallable.get(callable), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        // TtlRunnable.get captures the context once, at scheduling, so every periodic run replays
        // the submitter's values as they were at that moment.
        return super.scheduleAtFixedRate(TtlRunnable.get(command), initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return super.scheduleWithFixedDelay(TtlRunnable.get(command), initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        try {
            // Waits at most shutdownTimeout milliseconds; tasks still running then keep going
            // while shutdown returns, and an interrupt ends the wait and restores the caller's
            // interrupt flag.
            awaitTermination(shutdownTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
