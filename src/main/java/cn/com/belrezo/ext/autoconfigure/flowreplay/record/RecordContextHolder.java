/*
 * A single static slot for the current or most recent recording. start and end are synchronized on
 * the class, so their check-then-act steps cannot interleave. Readers use the volatile field
 * without locking and copy it to a local first.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint.RecordConfigDto;

/**
 * 当前录制的上下文. 同一时间只有一个录制.
 */
public final class RecordContextHolder {

    /**
     * Volatile so the writer thread and interceptor threads see a newly set context.
     */
    private static volatile RecordContext recordContext;

    private RecordContextHolder() {
    }

    /**
     * 已开始且尚未结束
     */
    public static boolean isRecording() {
        // The local copy makes both checks look at the same object even if start() replaces the
        // field meanwhile.
        RecordContext context = recordContext;
        return context != null && context.getStartTime() != null && context.getEndTime() == null;
    }

    public static synchronized void start(RecordConfigDto recordConfig) {
        if (isRecording()) {
            throw new FlowReplayException("录制操作已经开始_请勿重复开始");
        }
        // The context is started before it is published, so readers never see it without a start
        // time. If start fails, the previous context stays in place.
        RecordContext context = new RecordContext(recordConfig);
        context.start();
        recordContext = context;
    }

    public static synchronized void end() {
        if (!isRecording()) {
            throw new FlowReplayException("录制操作已经结束_请勿重复结束");
        }
        // The context is marked ended but not removed.
        recordContext.end();
    }

    /**
     * 最近一次录制的上下文, 结束后仍可读取录制结果
     */
    public static RecordContext getRecordContext() {
        return recordContext;
    }

    /**
     * 录制中时为录制开始时间, 否则为null
     */
    public static Long getStartTime() {
        RecordContext context = recordContext;
        return isRecording() ? context.getStartTime() : null;
    }
}
