/*
 * Holds constants shared by the cache monitor; the private constructor prevents instantiation.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

/**
 * 缓存监控的常量
 */
public final class CacheMonitorConstant {

    /**
     * 记录缓存变化的机器ip，只有本机ip与之相同时才记录
     */
    public static final String RECORD_IP_CONFIG_KEY = "talrevex.monitor.cache.record-ip";

    private CacheMonitorConstant() {
    }
}
