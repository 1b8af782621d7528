package cn.com.belrezo.ext.autoconfigure.perftest.filter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Thresholds at which perf-test requests are rejected while the servlet container is busy.
 */
@ConfigurationProperties(prefix = "talrevex.perftest.reject")
public class PerfTestRejectProperties {

    /**
     * Share of busy container threads (0 to 1) from which perf-test requests are rejected; 0 or
     * less turns the check off.
     */
    private double threadThreshold = 0.8;

    /**
     * Queued container tasks above which perf-test requests are rejected; negative turns the check
     * off.
     */
    private int queueSizeThreshold = 0;

    /**
     * Rejections within 5 seconds above which every perf-test request is rejected for the rest of
     * those 5 seconds.
     */
    private int circuitBreakThreshold = 10;

    /**
     * Compared with active threads divided by the larger of core and maximum pool size. With 200
     * threads, 0.8 rejects once 160 are active.
     */
    public double getThreadThreshold() {
        return threadThreshold;
    }

    public void setThreadThreshold(double threadThreshold) {
        this.threadThreshold = threadThreshold;
    }

    /**
     * With the default of 0, a single queued task is enough to count the container as busy.
     */
    public int getQueueSizeThreshold() {
        return queueSizeThreshold;
    }

    public void setQueueSizeThreshold(int queueSizeThreshold) {
        this.queueSizeThreshold = queueSizeThreshold;
    }

    public int getCircuitBreakThreshold() {
        return circuitBreakThreshold;
    }

    public void setCircuitBreakThreshold(int circuitBreakThreshold) {
        this.circuitBreakThreshold = circuitBreakThreshold;
    }
}
