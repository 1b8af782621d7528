/*
 * Names created threads with a prefix plus a per-factory counter that starts at 1, and sets their
 * daemon flag.
 */
package cn.com.talrevex.wolf.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按前缀给线程命名的 ThreadFactory，线程名为 前缀 + 序号，例如 ribbonPing-1
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final boolean daemon;
    /**
     * The counter is atomic, so concurrent newThread calls never share a number.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    public NamedThreadFactory(String prefix) {
        this(prefix, false);
    }

    public NamedThreadFactory(String prefix, boolean daemon) {
        // A trailing dash is added only when missing: "pool" and "pool-" both yield "pool-1",
        // "pool-2".
        this.prefix = prefix.endsWith("-") ? prefix : prefix + "-";
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + threadNumber.getAndIncrement());
        t.setDaemon(daemon);
        return t;
    }
}
