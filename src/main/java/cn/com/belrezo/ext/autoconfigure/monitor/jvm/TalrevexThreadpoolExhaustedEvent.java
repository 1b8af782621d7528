/*
 * Application event published when a thread pool is exhausted; its source is the
 * ThreadPoolExecutor and it carries the pool's name.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.ApplicationEvent;

/**
 * <p>
 * 线程池资源耗尽时,触发该事件
 * </p>
 *
 */
public class TalrevexThreadpoolExhaustedEvent extends ApplicationEvent {


    private static final long serialVersionUID = -4908176977558430541L;

    private final String threadPoolName;

    /**
     * The name may be blank; the listener ignores such events.
     */
    public TalrevexThreadpoolExhaustedEvent(ThreadPoolExecutor e, String threadPoolName) {
        super(e);
        this.threadPoolName = threadPoolName;
    }

    public String getThreadPoolName() {
        return threadPoolName;
    }
}
