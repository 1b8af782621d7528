/*
 * Handles thread-pool-exhausted events by asking JvmAlertComponent for a report, but only when
 * thread dumps are enabled and the event names a pool. Reports are throttled to one per 20
 * seconds. The last report time and the lock are static, so the limit is shared by every instance
 * of this listener in the JVM.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.ApplicationListener;

/**
 * <p>
 * 此监听器,不要轻易添加任何Spring注解.</p>
 *
 */
public class TalrevexThreadpoolExhaustedEventListener implements ApplicationListener<TalrevexThreadpoolExhaustedEvent> {

    @Resource
    private TalrevexJvmMonitorProperties talrevexJvmMonitorProperties;

    @Resource
    private JvmAlertComponent jvmAlertComponent;

    private final static ReentrantLock REPORT_LOCK = new ReentrantLock();
    /**
     * Starts at 0, so the first qualifying event always reports, because its millisecond timestamp
     * is far above 20000.
     */
    private volatile static long lastReportTime = 0;
    private final static int REPORT_INTERVAL = 20000;//20秒

    @Override
    public void onApplicationEvent(TalrevexThreadpoolExhaustedEvent event) {
        //不打印线程栈的，就不走告警流程了
        if (!talrevexJvmMonitorProperties.isEnableThreadDump()) {
            return;
        }
        //threadPoolName没有,就不用报了
        if (StringUtils.isBlank(event.getThreadPoolName())) {
            return;
        }
        //至少间隔20秒才发一次告警
        if (lastReportTime > event.getTimestamp() - REPORT_INTERVAL) {
            return;
        }
        // tryLock does not wait: an event that finds the lock held is dropped, because the holder
        // is already reporting.
        if (REPORT_LOCK.tryLock()) {
            try {
                // Checked again under the lock, because another thread may have reported between
                // the first check and taking the lock.
                if (lastReportTime > event.getTimestamp() - REPORT_INTERVAL) {
                    return;
                }
                lastReportTime = event.getTimestamp();
                jvmAlertComponent.doThreadpoolExhaustedReport(event.getThreadPoolName());
            } finally {
                REPORT_LOCK.unlock();
            }
        }
    }
}
