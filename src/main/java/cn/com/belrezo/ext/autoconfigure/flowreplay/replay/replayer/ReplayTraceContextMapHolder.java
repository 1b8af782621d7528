/*
 * Static handoff of replay contexts, keyed by trace id, from the thread that runs a replayed
 * request to the replayer. preset registers an id with an empty slot, set fills that slot, and
 * getAndRemove claims it once.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer;

import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 处理回放请求的线程在执行请求前, 以traceId把该用例的回放上下文交给回归器. 只接收预先登记过的traceId.
 */
public final class ReplayTraceContextMapHolder {

    private static final Map<String, Optional<ReplayTraceContext>> CONTEXT_MAP = new ConcurrentHashMap<>();

    private ReplayTraceContextMapHolder() {
    }

    public static void preset(String traceId) {
        CONTEXT_MAP.put(traceId, Optional.empty());
    }

    public static void set(String traceId, ReplayTraceContext context) {
        if (context != null) {
            // replace does nothing for an id that was never preset, so such a context is dropped;
            // a null context is ignored as well.
            CONTEXT_MAP.replace(traceId, Optional.of(context));
        }
    }

    public static ReplayTraceContext getAndRemove(String traceId) {
        Optional<ReplayTraceContext> context = CONTEXT_MAP.remove(traceId);
        // Returns null both for an unknown id and for an id that was preset but never filled.
        return context != null ? context.orElse(null) : null;
    }
}
