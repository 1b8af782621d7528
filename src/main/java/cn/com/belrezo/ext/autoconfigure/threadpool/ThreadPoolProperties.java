/*
 * Binds talrevex.threadpool settings into sizing and shutdown values for a pool, plus a nested
 * scheduled section. The defaults are 2 core threads, 20 max, a 500-entry queue and a 3000 ms
 * shutdown wait, and enabled defaults to false at both levels.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Keys bind under this prefix; for example, talrevex.threadpool.core-size maps to coreSize and
 * talrevex.threadpool.scheduled.enabled maps to scheduled.enabled.
 */
@ConfigurationProperties(prefix = "talrevex.threadpool")
public class ThreadPoolProperties {

    /**
     * 是否开启支持
     */
    private boolean enabled;

    /**
     * 线程池的基本大小，默认2.
     */
    private int coreSize = 2;

    /**
     * 线程池最大数量，默认20
     */
    private int maxSize = 20;

    /**
     * 等待队列的大小，默认为500
     */
    private int queueSize = 500;

    /**
     * 关闭等待时间(ms) 默认3000ms
     */
    private long shutdownTimeout = 3000L;

    /**
     * There is no default instance, so getScheduled returns null unless binding creates one.
     * Callers must handle null before reading its values.
     */
    private ScheduledThreadPoolProperties scheduled;

    public int getCoreSize() {
        return coreSize;
    }

    public void setCoreSize(int coreSize) {
        this.coreSize = coreSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public ScheduledThreadPoolProperties getScheduled() {
        return scheduled;
    }

    public void setScheduled(ScheduledThreadPoolProperties scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getShutdownTimeout() {
        return shutdownTimeout;
    }

    public void setShutdownTimeout(long shutdownTimeout) {
        this.shutdownTimeout = shutdownTimeout;
    }

    /**
     * Settings for the scheduled pool, which has a core size but no max or queue size. Its enabled
     * flag defaults to false independently of the outer one.
     */
    public static class ScheduledThreadPoolProperties {
        /**
         * 是否开启支持
         */
        private boolean enabled;

        /**
         * 线程池的基本大小，默认1.
         */
        private int coreSize = 1;

        /**
         * 关闭等待时间(ms) 默认3000ms
         */
        private long shutdownTimeout = 3000L;

        public int getCoreSize() {
            return coreSize;
        }

        public void setCoreSize(int coreSize) {
            this.coreSize = coreSize;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public long getShutdownTimeout() {
            return shutdownTimeout;
        }

        public void setShutdownTimeout(long shutdownTimeout) {
            this.shutdownTimeout = shutdownTimeout;
        }

    }


}
