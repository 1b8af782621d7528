/*
 * Rate-limits the warn and error output of an SLF4J logger through a dynamic proxy. Both levels
 * share one per-second counter for each wrapped logger, calls over the limit are dropped, and
 * every other method is forwarded unchanged.
 */
package cn.com.talrevex.wolf.log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * 可降级的日志：依赖故障时同一条错误会被大量打印，包装后 warn/error 每秒最多打印 {@link #MAX_PER_SECOND} 条，超出的丢弃；
 * 其余级别原样输出
 */
public final class DegradeLogger {

    public static final int MAX_PER_SECOND = 10;

    private DegradeLogger() {
    }

    public static Logger wrap(Logger logger) {
        // The proxy captures these counters, so each call to wrap gets its own budget.
        AtomicLong second = new AtomicLong();
        AtomicInteger count = new AtomicInteger();
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class}, (proxy, method, args) -> {
            String name = method.getName();
            // Example: twelve error calls in the same second print ten and drop two, and a warn in
            // that same second is dropped as well.
            if (("error".equals(name) || "warn".equals(name)) && !tryAcquire(second, count)) {
                return null;
            }
            try {
                return method.invoke(logger, args);
            } catch (InvocationTargetException e) {
                // Unwrapping rethrows the logger's own exception instead of the reflection
                // wrapper.
                throw e.getCause();
            }
        });
    }

    private static boolean tryAcquire(AtomicLong second, AtomicInteger count) {
        long now = System.currentTimeMillis() / 1000;
        long last = second.get();
        // The first caller to see a new second resets the count. compareAndSet lets only one of
        // several racing threads do the reset.
        if (now != last && second.compareAndSet(last, now)) {
            count.set(0);
        }
        return count.incrementAndGet() <= MAX_PER_SECOND;
    }
}
