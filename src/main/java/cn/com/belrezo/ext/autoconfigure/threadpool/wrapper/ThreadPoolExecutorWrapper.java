/*
 * Business thread pool bounded by an ArrayBlockingQueue: tasks go to core threads, then the queue,
 * then extra threads up to maxSize, and beyond that the rejection handler runs. execute wraps each
 * task so the submitter's TransmittableThreadLocal values travel with it and its submit time is
 * recorded. Spring injects the event publisher after construction, so a rejection before then only
 * throws. shutdown waits a bounded time for queued work.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.wrapper;

import cn.com.belrezo.ext.autoconfigure.monitor.jvm.TalrevexThreadpoolExhaustedEvent;
import cn.com.belrezo.ext.autoconfigure.threadpool.ThreadPoolProperties;
import cn.com.belrezo.ext.autoconfigure.threadpool.proxy.MonitorRunnable;

import com.alibaba.ttl.TtlRunnable;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * 按 talrevex.threadpool 配置创建的业务线程池：任务带上提交线程的TransmittableThreadLocal上下文，
 * 并记录提交时间；线程和队列都满时发布 {@link TalrevexThreadpoolExhaustedEvent} 并拒绝任务；
 * 关闭时最多等待shutdownTimeout毫秒。
 */
public class ThreadPoolExecutorWrapper extends ThreadPoolExecutor implements ApplicationEventPublisherAware {

    private final String threadPoolName;

    private final long shutdownTimeout;

    private ApplicationEventPublisher applicationEventPublisher;

    public ThreadPoolExecutorWrapper(String threadPoolName, ThreadPoolProperties properties) {
        // Threads above coreSize end after 60 idle seconds; queueSize must be at least 1, as
        // ArrayBlockingQueue throws IllegalArgumentException for 0.
        super(properties.getCoreSize(), properties.getMaxSize(), 60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(properties.getQueueSize()), new CustomizableThreadFactory(threadPoolName + "-"));
        this.threadPoolName = threadPoolName;
        this.shutdownTimeout = properties.getShutdownTimeout();
        RejectedExecutionHandler abortPolicy = new AbortPolicy();
        // Publishing before aborting lets listeners learn of exhaustion even though the submitter
        // still receives RejectedExecutionException.
        setRejectedExecutionHandler((task, executor) -> {
            if (applicationEventPublisher != null) {
                applicationEventPublisher.publishEvent(new TalrevexThreadpoolExhaustedEvent(executor, threadPoolName));
            }
            abortPolicy.rejectedExecution(task, executor);
        });
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }

    @Override
    public void execute(Runnable command) {
        // submit also arrives here, because AbstractExecutorService.submit calls execute; the TTL
        // wrap sits inside MonitorRunnable so the stamped time is the moment of submission.
        super.execute(new MonitorRunnable(TtlRunnable.get(command)));
    }

    @Override
    public void shutdown() {
        super.shutdown();
        try {
            // Same bounded wait as the scheduled pool: returns after shutdownTimeout milliseconds
            // even if tasks remain, restoring the interrupt flag if interrupted.
            awaitTermination(shutdownTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
