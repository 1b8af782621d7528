/*
 * Holds the perf-test flag, scene id and test-cluster flag for the current thread in a
 * TransmittableThreadLocal, so the values follow work into child threads and TTL-wrapped tasks.
 * markAsPerfTest installs a fresh context object and markAsNormal removes it. A thread with no
 * context reads as normal, with a null scene id and a false cluster flag. When _perfDebug is on,
 * each marking also records the stack and the time, to trace where a perf-test mark came from.
 */
package cn.com.talrevex.boot.perftest;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存储压测信息，使用 TransmittableThreadLocal 里面传输数据
 *
 */
public final class PerfTestContext {
    private static final Logger logger = LoggerFactory.getLogger(PerfTestContext.class);
    /**
     * Instances are created only inside this class, by set, copy and _setPerfTestMode.
     */
    private PerfTestContext() {}

    /**
     * debug调试模式，存储创建时任务堆栈信息，可通过 {@link #_currentContext()} 获取
     */
    private static volatile boolean _perfDebug = false;

    /**
     * 是否为压测模式
     */
    private Boolean isPerfTestMode;
    /**
     * 压测的场景id，可方便定位问题
     */
    private String sceneId;

    /**
     * 是否为压测集群
     */
    private boolean isTestCluster;


    /** _perfDebug开启时存储的堆栈信息，定位问题的时候，获取栈消息 */
    private StackTraceElement[] stackTraceElements;
    /** _perfDebug开启时存储的创建时间，定位问题的时候，查看创建的时间*/
    private long timestamp ;

    /** 定位问题的时候，查看创建的时间*/
    public long getTimestamp() {
        // Stays 0 unless _perfDebug was on when the context was marked.
        return timestamp;
    }
    /** 定位问题的时候，获取栈消息 */
    public StackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }

    /**
     * 拷贝
     * @return 拷贝后的对象
     */
    private PerfTestContext copy() {
        // The stack array reference is shared rather than cloned; no method here writes into it
        // after it is created.
        PerfTestContext copyValue = new PerfTestContext();
        copyValue.isPerfTestMode = this.isPerfTestMode;
        copyValue.sceneId = this.sceneId;
        copyValue.isTestCluster = this.isTestCluster;

        copyValue.stackTraceElements = this.stackTraceElements;
        copyValue.timestamp = this.timestamp;

        return copyValue;
    }
    /**
     * 线程副本，用于拷贝
     */
    private static class TransmittableThreadLocalHolder {
        /**
         * copy gives TTL-transmitted tasks, and childValue gives newly created threads, their own
         * PerfTestContext, so _setPerfTestMode changing one thread's object does not change
         * another's; a null parent stays null.
         */
        protected final static TransmittableThreadLocal<PerfTestContext> threadLocal2PressureTest
                = new TransmittableThreadLocal<PerfTestContext>(){
            @Override
            public PerfTestContext copy(PerfTestContext parentValue) {
                return parentValue != null ? parentValue.copy() : null;
            }

            @Override
            protected PerfTestContext childValue(PerfTestContext parentValue) {
                return parentValue != null ? parentValue.copy() : null;
            }
        };
    }

    /**
     * 获取当前线程是否为压测模式
     */
    public static boolean isCurrentInPerfTestMode() {
        PerfTestContext c = TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
        // A missing context or a null flag both read as false.
        return c != null && c.isPerfTestMode != null && c.isPerfTestMode;
    }

    /** 获取当前线程的压测场景id */
    static String getCurrentSceneId() {
        final PerfTestContext c = TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
        if (c == null) {
            return null;
        } else {
            return c.sceneId;
        }
    }

    /**
     * 获取当前线程是否为 压测的集群
     */
    static boolean isTestCluster() {
        final PerfTestContext c = TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
        // A context created by _setPerfTestMode keeps isTestCluster false unless an earlier set
        // wrote true.
        if (c == null || !c.isTestCluster) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 标识当前线程为 压测线程
     * @param sceneId    压测场景id
     * @param isTestCluster    是否为压测集群的机器
     */
    static void markAsPerfTest(String sceneId, boolean isTestCluster) {
        set(true, sceneId, isTestCluster);
    }

    /**
     * 标识当前线程为 非压测线程
     */
    static void markAsNormal() {
        set(false, null, false);
    }

    /**
     * 标识
     * @param isPerfTestMode     是否为压测模式
     * @param sceneId   压测sceneId
     * @param isTestCluster       是否为压测集群
     */
    private static void set(boolean isPerfTestMode, String sceneId, boolean isTestCluster) {
        // Each mark builds a new object instead of editing the current one, so a copy already
        // handed to another thread keeps its old values; the normal case removes the entry instead
        // of storing false.
        if (isPerfTestMode) {
            PerfTestContext c = new PerfTestContext();
            c.isPerfTestMode = true;
            c.sceneId = sceneId;
            c.isTestCluster = isTestCluster;

            if (_perfDebug) {
                c.stackTraceElements = Thread.currentThread().getStackTrace();
                c.timestamp = System.currentTimeMillis();
            }
            TransmittableThreadLocalHolder.threadLocal2PressureTest.set(c);
        } else {
            TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
        }
    }

    /**
     * _!!!内部测试使用!!!_
     * 仅设置是否压测模式属性，不设置sceneId和是否压测集群
     * @param val     是否为 压测模式
     */
    public static void _setPerfTestMode(Boolean val) {
        // null clears the context; any other value edits the existing object in place and keeps
        // its sceneId and isTestCluster. E.g. after markAsPerfTest("s1", true) and then
        // _setPerfTestMode(false), getCurrentSceneId still returns "s1", while
        // isCurrentInPerfTestMode returns false.
        if (val == null) {
            TransmittableThreadLocalHolder.threadLocal2PressureTest.remove();
            return;
        }
        PerfTestContext c = TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
        if (c == null) {
            c = new PerfTestContext();
        }
        c.isPerfTestMode = val;

        if (_perfDebug && val) {
            c.stackTraceElements = Thread.currentThread().getStackTrace();
            c.timestamp = System.currentTimeMillis();
        }
        TransmittableThreadLocalHolder.threadLocal2PressureTest.set(c);
    }

    /**
     * 获取当前线程的压测上下文信息
     * _!!!内部测试使用!!!_
     * _!!!内部测试使用!!!_
     * _!!!内部测试使用!!!_
     *
     * @return 当前的压测上下文
     */
    public static PerfTestContext _currentContext() {
        // Returns the live object rather than a copy; its getters show the stack and time recorded
        // at marking when _perfDebug was on.
        return TransmittableThreadLocalHolder.threadLocal2PressureTest.get();
    }


    /**
     * debug日志中打印当前调用栈中 cn.com.talrevex. 下的调用位置
     */
    public static void debugInfo(String typeName) {
        // The stack is walked only when debug logging is on, and only frames whose class name
        // starts with cn.com.talrevex. are kept, each written as class.method:line on its own
        // line.
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            Arrays.stream(Thread.currentThread().getStackTrace())
                    .filter(x -> x.getClassName().startsWith("cn.com.talrevex."))
                    .forEach(x -> sb.append("\n\t").append(x.getClassName()).append(".").append(x.getMethodName()).append(":").append(x.getLineNumber()));
            logger.debug("Perf [{}] From {}", typeName, sb);
        }
    }
}
