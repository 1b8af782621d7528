/*
 * Writes JVM alerts as warn-level log lines tagged with the application name.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * jvm告警：写入告警日志，线程池耗尽时附带线程栈
 */
public class JvmAlertComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(JvmAlertComponent.class);

    /**
     * Field-injected, so it is set only on a Spring-managed instance. An unset property injects as
     * an empty string.
     */
    @Value("${spring.application.name:}")
    private String appName;

    /**
     * Only logs. For example, ruleMinutes 5, ruleValue "2" and currentValue "3" report a threshold
     * of 2 against 3 over the last 5 minutes.
     */
    public void doGcAlert(int ruleMinutes, String ruleValue, String currentValue, String title) {
        LOGGER.warn("[JVM告警] {} app={}, 最近{}分钟: 阈值={}, 当前={}", title, appName, ruleMinutes, ruleValue, currentValue);
    }

    public void doThreadpoolExhaustedReport(String threadPoolName) {
        StringBuilder dump = new StringBuilder();
        // Dumps every live thread without lock or synchronizer details. ThreadInfo's text form
        // lists only the top frames of each stack.
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
            dump.append(info);
        }
        LOGGER.warn("[JVM告警] 线程池耗尽 app={}, threadPool={}, 线程栈:\n{}", appName, threadPoolName, dump);
    }
}
