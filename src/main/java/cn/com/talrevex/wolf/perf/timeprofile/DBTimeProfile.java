/*
 * Measures elapsed time per thread between start and end, and logs a warning when it exceeds the
 * thread's threshold (500 ms by default). end clears both thread-local values, so a threshold
 * applies to one measurement only.
 */
package cn.com.talrevex.wolf.perf.timeprofile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按线程统计一段处理的耗时：start() 开始，end(name) 结束，耗时超过当前线程的阈值（毫秒）时打印警告日志
 */
public final class DBTimeProfile {

    private static final Logger log = LoggerFactory.getLogger(DBTimeProfile.class);

    /** 未设置阈值时的默认值，毫秒 */
    public static final int DEFAULT_THRESHOLD = 500;

    private static final ThreadLocal<Long> START = new ThreadLocal<>();
    private static final ThreadLocal<Integer> THRESHOLD = new ThreadLocal<>();

    private DBTimeProfile() {
    }

    /**
     * 当前线程的阈值，未设置时为null
     */
    public static Integer getCurrentThreshold() {
        return THRESHOLD.get();
    }

    public static void setCurrentThreshold(Integer threshold) {
        THRESHOLD.set(threshold);
    }

    public static void start() {
        START.set(System.currentTimeMillis());
    }

    /**
     * 结束统计并清理当前线程的状态，返回耗时（毫秒），未start时返回-1
     */
    public static long end(String name) {
        Long start = START.get();
        Integer threshold = THRESHOLD.get();
        // Removing both values before the checks clears the thread even when start was never
        // called, which matters on pooled threads.
        START.remove();
        THRESHOLD.remove();
        if (start == null) {
            return -1;
        }
        long cost = System.currentTimeMillis() - start;
        int limit = threshold != null ? threshold : DEFAULT_THRESHOLD;
        // Example: with no threshold, 620 ms gives a warning; exactly 500 ms does not, because the
        // comparison is strict.
        if (cost > limit) {
            log.warn("{} cost {}ms, over threshold {}ms", name, cost, limit);
        }
        return cost;
    }
}
