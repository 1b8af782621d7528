/*
 * Counts events per mark name in a process-wide Caffeine cache and logs one error when a name
 * reaches its threshold within the counting window.
 */
package cn.com.talrevex.boot.utils;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarningUtils {
    private final static Logger logger = LoggerFactory.getLogger(WarningUtils.class);

    /**
     * 按markName统计10秒内的错误次数
     */
    private final static LoadingCache<String, AtomicInteger> markName2CountCache =
            Caffeine.newBuilder().expireAfterWrite(10, TimeUnit.SECONDS).maximumSize(10000).build(key -> new AtomicInteger());

    private WarningUtils(){}

    public static void markThresholdWarning(String markName, int warnThreshold) {
        // The counter is created on the first lookup and expires 10 seconds after that creation,
        // because incrementAndGet changes the AtomicInteger without writing the cache entry again;
        // at most 10000 names are tracked at once.
        AtomicInteger errorCount = markName2CountCache.get(markName);
        int count = errorCount.incrementAndGet();
        // Equality, not >=, makes the error fire once per window: with threshold 3, calls 1 and 2
        // are silent, call 3 logs, and later calls stay silent until the counter expires; a
        // threshold of 0 or less never logs.
        if (count == warnThreshold) {
            logger.error("#onealert# 检测到 markName:{} 在10秒内错误次数超过{}次，请确认", markName, warnThreshold, new IllegalStateException("错误次数过多"));
        }
    }
}
