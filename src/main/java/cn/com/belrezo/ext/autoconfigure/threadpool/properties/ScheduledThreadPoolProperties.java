/*
 * A ThreadPoolProperties subclass whose only addition is a constant naming a default scheduled
 * bean.
 */
package cn.com.belrezo.ext.autoconfigure.threadpool.properties;

import cn.com.belrezo.ext.autoconfigure.threadpool.ThreadPoolProperties;

public class ScheduledThreadPoolProperties extends ThreadPoolProperties {
    /**
     * 定时任务BeanName
     */
    public static final String DEFAULT_SCHEDULED_BEAN_NAME = "scheduledExecutorService";
}
