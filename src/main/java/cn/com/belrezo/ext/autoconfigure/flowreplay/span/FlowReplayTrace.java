/*
 * Holds one call chain, made of an entry span and its sub spans, and keeps the current thread's
 * chain in a ThreadLocal. createTrace starts a recording chain only when a record start time
 * exists, stamping how many seconds after the start it began. createReplayTrace starts a chain
 * under a given id. addSubSpan appends to the current thread's chain and also hands the span to
 * the record or replay detail context when either is active. Callers clear the slot with remove or
 * cleanRecordEnv, because a pooled thread otherwise keeps its previous chain.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import cn.com.talrevex.wolf.utils.UUIDUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.IgnoreSubInvokesContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一次调用链: 入口span及其子span, 通过线程上下文保存当前调用链
 */
public class FlowReplayTrace implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(FlowReplayTrace.class);

    private static final long serialVersionUID = -622886226087802579L;

    /**
     * 唯一键
     */
    private String traceId;

    /**
     * 第一个span
     */
    private FlowReplaySpan mainSpan;

    /**
     * 子span
     */
    private List<FlowReplaySpan> subSpans;

    /**
     * 距离录制开始偏移时间
     */
    private Short secondsAfterStart;

    /**
     * Static synchronized, so every create and addSubSpan call on any thread serializes on the
     * class lock, even though each trace lives in a ThreadLocal. A null span or no record start
     * time returns early and leaves any earlier trace in this thread's slot.
     */
    public static synchronized void createTrace(FlowReplaySpan mainSpan) {
        if (mainSpan == null) {
            return;
        }
        Long recordStartTime = RecordContextHolder.getStartTime();
        if (recordStartTime == null) {
            return;
        }
        FlowReplayTrace trace = new FlowReplayTrace();
        trace.traceId = UUIDUtils.createUUID();
        trace.mainSpan = mainSpan;
        //虽然synchronized,依然专门考虑多线程并发情况,预防可能的踩踏
        trace.subSpans = Collections.synchronizedList(new LinkedList<>());
        // Whole seconds since recording began, e.g. a start time 125,400 ms ago gives 125. The
        // cast to short wraps for offsets above 32767 s, about 9.1 hours.
        trace.secondsAfterStart = (short) ((System.currentTimeMillis() - recordStartTime) / 1000);

        ThreadLocalHolder.threadLocal2FlowReplayTrace.set(trace);
    }

    /**
     * 该方法,如果需要产生新的线程,请务必包装一下上下文
     *
     * @param mainSpan
     */
    public static synchronized void createReplayTrace(FlowReplaySpan mainSpan, String replayTraceId) {
        // Unlike createTrace, this takes the id from the caller instead of generating one, does
        // not need a record start time, and leaves secondsAfterStart null.
        if (mainSpan == null) {
            return;
        }
        FlowReplayTrace trace = new FlowReplayTrace();
        trace.traceId = replayTraceId;
        trace.mainSpan = mainSpan;
        // 虽然synchronized,依然专门考虑多线程并发情况,预防可能的踩踏
        trace.subSpans = Collections.synchronizedList(new LinkedList<>());

        ThreadLocalHolder.threadLocal2FlowReplayTrace.set(trace);
    }

    public static synchronized void addSubSpan(FlowReplaySpan subSpan) {
        FlowReplayTrace trace = ThreadLocalHolder.threadLocal2FlowReplayTrace.get();
        // A thread with no trace, such as a new thread that did not receive the caller's context,
        // silently drops the span. A null list is possible only after setSubSpans(null).
        if (trace == null || trace.subSpans == null) {
            return;
        }
        trace.subSpans.add(subSpan);
        // The recording and replaying checks are independent, so the span reaches both detail
        // contexts when both are active.
        if (RecordContextHolder.isRecording()) {
            RecordContextHolder.getRecordContext().getRecordDetailContext().setSpanStackTrace(subSpan);
        }
        if (ReplayContextHolder.isReplaying()) {
            ReplayContextHolder.getReplayContext().getReplayDetailContext().setSpanStackTrace(subSpan);
        }
    }

    public static String getCurrentTraceId() {
        FlowReplayTrace trace = ThreadLocalHolder.threadLocal2FlowReplayTrace.get();
        if (trace == null) {
            return null;
        }
        return trace.traceId;
    }

    /**
     * True only while recording and a trace exists on this thread, so a replay trace alone does
     * not count.
     */
    public static boolean isTraced() {
        return RecordContextHolder.isRecording() && get() != null;
    }

    public static FlowReplayTrace get() {
        FlowReplayTrace trace = ThreadLocalHolder.threadLocal2FlowReplayTrace.get();
        if (trace == null) {
            return null;
        }
        return trace;
    }

    public static void remove() {
        ThreadLocalHolder.threadLocal2FlowReplayTrace.remove();
    }

    /**
     * Also clears the ignore-sub-invokes mark, so the next request on this thread starts without
     * it.
     */
    public static void cleanRecordEnv() {
        remove();
        IgnoreSubInvokesContext.unmark();
    }

    /**
     * @param spanStackFramesMap k: spanId
     */
    public void convertToDetail(Map<String, String> spanStackFramesMap) {
        // Both mainSpan and subSpans must be non-null. A span whose id is missing from the map
        // receives null.
        mainSpan.convertToDetail(spanStackFramesMap.get(mainSpan.getSpanId()));
        for (FlowReplaySpan span : subSpans) {
            span.convertToDetail(spanStackFramesMap.get(span.getSpanId()));
        }
    }

    /**
     * 包装请求上下文,方便内部共享
     */
    private static class ThreadLocalHolder {

        /**
         * One static slot shared by every instance, so each thread holds at most one current
         * trace.
         */
        private static final ThreadLocal<FlowReplayTrace> threadLocal2FlowReplayTrace = new ThreadLocal<>();

    }

    public String getTraceId() {
        return traceId;
    }

    public FlowReplaySpan getMainSpan() {
        return mainSpan;
    }

    public List<FlowReplaySpan> getSubSpans() {
        return subSpans;
    }

    public Short getSecondsAfterStart() {
        return secondsAfterStart;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setMainSpan(FlowReplaySpan mainSpan) {
        this.mainSpan = mainSpan;
    }

    public void setSubSpans(List<FlowReplaySpan> subSpans) {
        this.subSpans = subSpans;
    }

    public void setSecondsAfterStart(Short secondsAfterStart) {
        this.secondsAfterStart = secondsAfterStart;
    }

    /**
     * Equality compares all four fields. subSpans is compared as a list, so the order of the sub
     * spans matters.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FlowReplayTrace)) {
            return false;
        }
        final FlowReplayTrace other = (FlowReplayTrace) o;
        // canEqual lets a subclass refuse equality with a plain FlowReplayTrace, which keeps
        // equals symmetric.
        if (!other.canEqual((Object) this)) {
            return false;
        }
        final Object this$traceId = this.getTraceId();
        final Object other$traceId = other.getTraceId();
        if (this$traceId == null ? other$traceId != null : !this$traceId.equals(other$traceId)) {
            return false;
        }
        final Object this$mainSpan = this.getMainSpan();
        final Object other$mainSpan = other.getMainSpan();
        if (this$mainSpan == null ? other$mainSpan != null : !this$mainSpan.equals(other$mainSpan)) {
            return false;
        }
        final Object this$subSpans = this.getSubSpans();
        final Object other$subSpans = other.getSubSpans();
        if (this$subSpans == null ? other$subSpans != null : !this$subSpans.equals(other$subSpans)) {
            return false;
        }
        final Object this$secondsAfterStart = this.getSecondsAfterStart();
        final Object other$secondsAfterStart = other.getSecondsAfterStart();
        if (this$secondsAfterStart == null ? other$secondsAfterStart != null : !this$secondsAfterStart.equals(other$secondsAfterStart)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof FlowReplayTrace;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, with 59 as the multiplier and 43 standing in for a
        // null field, so equal traces get equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Object $traceId = this.getTraceId();
        result = result * PRIME + ($traceId == null ? 43 : $traceId.hashCode());
        final Object $mainSpan = this.getMainSpan();
        result = result * PRIME + ($mainSpan == null ? 43 : $mainSpan.hashCode());
        final Object $subSpans = this.getSubSpans();
        result = result * PRIME + ($subSpans == null ? 43 : $subSpans.hashCode());
        final Object $secondsAfterStart = this.getSecondsAfterStart();
        result = result * PRIME + ($secondsAfterStart == null ? 43 : $secondsAfterStart.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes the full toString of every span, so the output grows with the number of sub
        // spans.
        return "FlowReplayTrace(traceId=" + this.getTraceId() + ", mainSpan=" + this.getMainSpan() + ", subSpans=" + this.getSubSpans() + ", secondsAfterStart=" + this.getSecondsAfterStart() + ")";
    }

}
