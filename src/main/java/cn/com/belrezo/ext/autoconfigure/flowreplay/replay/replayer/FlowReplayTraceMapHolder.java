/*
 * Thread-safe static handoff of traces being replayed, keyed by trace id. A trace stays here until
 * the handling thread takes it, and each take removes it, so a trace can be claimed only once.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer;

import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 正在回放的用例, 以traceId交给处理回放请求的线程
 */
public final class FlowReplayTraceMapHolder {

    private static final Map<String, FlowReplayTrace> TRACE_MAP = new ConcurrentHashMap<>();

    private FlowReplayTraceMapHolder() {
    }

    public static void put(FlowReplayTrace trace) {
        TRACE_MAP.put(trace.getTraceId(), trace);
    }

    public static FlowReplayTrace getAndRemove(String traceId) {
        return TRACE_MAP.remove(traceId);
    }
}
