/*
 * Per-window rejection counter shared by request threads; the atomic count and the volatile flag
 * let concurrent requests update it without locks.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.filter;

import java.util.concurrent.atomic.AtomicInteger;

class RejectedCountDto {

    /**
     * 被拒绝的请求数
     */
    private AtomicInteger rejectedCount = new AtomicInteger(0);

    /**
     * 是否已经打印已触发熔断的日志
     */
    protected volatile boolean isLogged = false;

    /**
     * 当前是否触发了熔断
     */
    protected boolean isCircuitBreak(int threshold) {
        // Strictly greater: with a threshold of 3 the circuit opens on the fourth rejection.
        return rejectedCount.get() > threshold;
    }

    /**
     * 被拒绝的请求+1
     */
    protected void incrRejectedCount() {
        rejectedCount.incrementAndGet();
    }
}
