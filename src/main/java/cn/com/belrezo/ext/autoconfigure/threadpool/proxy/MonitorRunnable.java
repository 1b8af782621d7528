/*
 * Wraps a task and stamps the wall-clock time the wrapper is created, so the wait in a queue is
 * the run start minus getSubmitTimeMillis; run only delegates.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.proxy;

/**
 * 记录任务提交时间的Runnable，用于监控任务在队列中的等待时长。
 */
public class MonitorRunnable implements Runnable {

    private final Runnable delegate;

    private final long submitTimeMillis;

    public MonitorRunnable(Runnable delegate) {
        this.delegate = delegate;
        this.submitTimeMillis = System.currentTimeMillis();
    }

    public long getSubmitTimeMillis() {
        return submitTimeMillis;
    }

    @Override
    public void run() {
        delegate.run();
    }
}
