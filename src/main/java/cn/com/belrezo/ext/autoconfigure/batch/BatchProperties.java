/*
 * Binds the talrevex.batch.* settings for request merging. They hold a switch that is off by
 * default, the size of the pool that runs merged batches (10), the largest batch (100) and the
 * queue cap per method (1000).
 */
package cn.com.belrezo.ext.autoconfigure.batch;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 请求合并（{@link MergeRequest}）的配置
 */
@ConfigurationProperties(prefix = "talrevex.batch")
public class BatchProperties {

    /**
     * 是否开启请求合并，关闭时被注解的方法直接执行
     */
    private boolean enable = false;

    /**
     * 执行合并请求的线程数
     */
    private int poolsize = 10;

    /**
     * 一次合并的最大请求数
     */
    private int batchsize = 100;

    /**
     * 每个方法排队的最大请求数，超过时直接执行
     */
    private int maxqueue = 1000;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The setters store whatever is bound, with no range check, so a zero or negative value
     * reaches the code that reads these settings unchanged.
     */
    public int getPoolsize() {
        return poolsize;
    }

    public void setPoolsize(int poolsize) {
        this.poolsize = poolsize;
    }

    public int getBatchsize() {
        return batchsize;
    }

    public void setBatchsize(int batchsize) {
        this.batchsize = batchsize;
    }

    public int getMaxqueue() {
        return maxqueue;
    }

    public void setMaxqueue(int maxqueue) {
        this.maxqueue = maxqueue;
    }
}
