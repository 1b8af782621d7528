/*
 * Binds the scheduled pool settings under talrevex.threadpool.scheduled; the field starts with a
 * default object, so getScheduled returns null only after setScheduled(null).
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * talrevex.threadpool 下的定时任务线程池配置。
 */
@ConfigurationProperties(prefix = "talrevex.threadpool")
public class TalrevexThreadPoolConfig {

    private ScheduledThreadPoolProperties scheduled = new ScheduledThreadPoolProperties();

    public ScheduledThreadPoolProperties getScheduled() {
        return scheduled;
    }

    public void setScheduled(ScheduledThreadPoolProperties scheduled) {
        this.scheduled = scheduled;
    }
}
