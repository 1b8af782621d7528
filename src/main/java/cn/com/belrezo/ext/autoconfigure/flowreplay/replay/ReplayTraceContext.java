/*
 * Keeps the state of the trace being replayed on the current thread. create puts a fresh context
 * into a ThreadLocal, holding the recorded main span, a queue of its sub spans, error fields and a
 * set of step diffs. The static methods then read or change that context without taking it as an
 * argument. Callers poll sub spans in recorded order, record the first error and collect unmasked
 * diffs, then take the context with getAndRemove. Each static accessor returns null or false, or
 * does nothing, when the thread has no context.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayErrorMsgTypeEnum;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayTraceContext implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(ReplayTraceContext.class);
    private static final long serialVersionUID = 2716578641071393051L;

    private String traceId;
    private FlowReplaySpan mainSpan;
    private LinkedBlockingQueue<FlowReplaySpan> subSpans;
    private boolean errorMarked;
    private FlowReplayErrorMsgTypeEnum errorMsgType;
    private String errorMsgDetail;
    /**
     * 本次回归中出现diff的step(不含被屏蔽的)
     */
    private Set<StepDiffColumn> stepDiffColumns;
    /**
     * Counts polls of subSpans, starting at 0.
     */
    private AtomicInteger currentSpanIdx;
    private FlowReplayTrace replayDetailTrace;

    /**
     * 通过内部类来实现 ThreadLocal 的单例模式
     */
    private static class ThreadLocalHolder {
        private static final ThreadLocal<ReplayTraceContext> threadLocal2ReplayTraceContext = new ThreadLocal<>();
    }

    /**
     * Replaces any context already on this thread; the sub spans go into a new queue, so polling
     * does not consume the trace's own collection.
     */
    public static void create(FlowReplayTrace trace, FlowReplayTrace replayDetailTrace) {
        ReplayTraceContext c = new ReplayTraceContext();
        c.traceId = trace.getTraceId();
        c.mainSpan = trace.getMainSpan();
        c.subSpans = new LinkedBlockingQueue<>(trace.getSubSpans());
        c.errorMarked = false;
        c.errorMsgType = null;
        c.errorMsgDetail = null;
        c.replayDetailTrace = replayDetailTrace;
        c.stepDiffColumns = new HashSet<>();
        c.currentSpanIdx = new AtomicInteger(0);
        ThreadLocalHolder.threadLocal2ReplayTraceContext.set(c);
    }

    public static void addAllStepDiffColumns(Set<StepDiffColumn> stepDiffColumns) {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        if (c == null || c.stepDiffColumns == null) {
            return;
        }
        for (StepDiffColumn it : stepDiffColumns) {
            // Masked columns are dropped here, so stepDiffColumns holds only diffs that count.
            if (ReplayContextHolder.isMaskedStepDiffColumn(it)) {
                continue;
            }
            c.stepDiffColumns.add(it);
        }
    }

    private static void markError(FlowReplayErrorMsgTypeEnum errorMsgType, String expert, String actual, Throwable t) {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        // Only the first error of a trace is kept; later calls return without changing the type or
        // detail.
        if (c == null || c.errorMarked) {
            return;
        }
        c.errorMarked = true;
        c.errorMsgType = errorMsgType;
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(expert) || StringUtils.isNotBlank(actual)) {
            // The expected/actual line is added when either value is non-blank; a null value
            // prints as null.
            sb.append(String.format("期望: %s, 实际: %s \n", expert, actual));
        }
        // Without a throwable, a new Exception is built so the detail still carries the stack of
        // this call.
        sb.append(ExceptionUtils.getStackTrace(t != null ? t : new Exception()));
        c.errorMsgDetail = sb.toString();
    }

    private static String getTalrevexStackTrace(Throwable t) {
        String[] stackFrames = ExceptionUtils.getStackFrames(t);
        StringBuilder sb = new StringBuilder();
        for (String it : stackFrames) {
            // Keeps non-frame lines such as the message and cause headers, and drops any frame
            // outside cn.com.talrevex packages.
            if (it.startsWith("\tat ") && !it.startsWith("\tat cn.com.talrevex")) {
                continue;
            }
            sb.append(it);
            sb.append("\n");
        }
        return sb.toString();
    }

    public static void markError(FlowReplayErrorMsgTypeEnum errorMsgType) {
        markError(errorMsgType, null, null, null);
    }

    public static void markError(FlowReplayErrorMsgTypeEnum errorMsgType, String expert, String actual) {
        markError(errorMsgType, expert, actual, null);
    }

    public static void markError(FlowReplayErrorMsgTypeEnum errorMsgType, Throwable t) {
        markError(errorMsgType, null, null, t);
    }

    public static FlowReplaySpan pollSubSpan() {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        if (c == null || c.subSpans == null || c.currentSpanIdx == null) {
            return null;
        }
        // The index is incremented before polling, so it is 1 after the first poll, and it still
        // grows when the queue is empty and poll returns null.
        c.currentSpanIdx.incrementAndGet();
        return c.subSpans.poll();
    }

    /**
     * Returns the number of polls so far, which is the position of the last sub span handed out.
     */
    public static Integer getCurrentSpanIdx() {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        if (c == null || c.currentSpanIdx == null) {
            return null;
        }
        return c.currentSpanIdx.get();
    }

    /**
     * Clears the thread's slot, so a later trace on the same thread starts with no context.
     */
    public static ReplayTraceContext getAndRemove() {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        if (c == null) {
            return null;
        }
        ThreadLocalHolder.threadLocal2ReplayTraceContext.remove();
        return c;
    }

    public static ReplayTraceContext get() {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        if (c == null) {
            return null;
        }
        return c;
    }

    public static String getContextTraceId() {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        if (c == null) {
            return null;
        }
        return c.traceId;
    }

    public static void remove() {
        ThreadLocalHolder.threadLocal2ReplayTraceContext.remove();
    }

    /**
     * A per-thread check, unlike ReplayContextHolder.isReplaying, which is JVM-wide.
     */
    public static boolean isReplaying() {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        return c != null;
    }

    /**
     * Null until an error is marked. Example: desc X, traceId t1 and detail d give
     * "X,traceId=t1,d".
     */
    public static String getCompletedErrorMsg() {
        ReplayTraceContext c = ThreadLocalHolder.threadLocal2ReplayTraceContext.get();
        if (c == null) {
            return null;
        }
        if (c.errorMsgType == null) {
            return null;
        }
        return c.errorMsgType.desc() + ",traceId=" + c.traceId + "," + c.errorMsgDetail;
    }

    public String getTraceId() {
        return traceId;
    }

    public FlowReplaySpan getMainSpan() {
        return mainSpan;
    }

    public LinkedBlockingQueue<FlowReplaySpan> getSubSpans() {
        return subSpans;
    }

    public boolean isErrorMarked() {
        return errorMarked;
    }

    public FlowReplayErrorMsgTypeEnum getErrorMsgType() {
        return errorMsgType;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getErrorMsgDetail() {
        return errorMsgDetail;
    }

    public FlowReplayTrace getReplayDetailTrace() {
        return replayDetailTrace;
    }

    public Set<StepDiffColumn> getStepDiffColumns() {
        return stepDiffColumns;
    }

}
