/*
 * Binds the JVM monitor settings: FGC thresholds per time window, and whether to dump threads when
 * a pool is exhausted.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.jvm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * jvm监控配置
 */
@ConfigurationProperties(prefix = "talrevex.monitor.jvm")
public class TalrevexJvmMonitorProperties {

    /**
     * FGC告警规则：分钟数 -> 该时间窗口内允许的最大FGC次数
     */
    private Map<Integer, Integer> fgcRule = new LinkedHashMap<>();

    /**
     * 线程池耗尽时是否打印线程栈并告警
     */
    private boolean enableThreadDump = false;

    public Map<Integer, Integer> getFgcRule() {
        return fgcRule;
    }

    /**
     * Replaces the default empty LinkedHashMap with the bound map. A rule of 5 -> 2 reads as at
     * most 2 FGCs within 5 minutes.
     */
    public void setFgcRule(Map<Integer, Integer> fgcRule) {
        this.fgcRule = fgcRule;
    }

    public boolean isEnableThreadDump() {
        return enableThreadDump;
    }

    public void setEnableThreadDump(boolean enableThreadDump) {
        this.enableThreadDump = enableThreadDump;
    }
}
