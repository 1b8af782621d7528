/*
 * Sends a recorded trace to the replayer that matches the type of its main span. Spring MVC
 * entries go to the MVC replayer and remote service entries go to the remote service replayer. Any
 * other type, or a trace with no main span, ends in a FlowReplayException that names the type and
 * the trace id.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpanType;

import javax.annotation.Resource;

/**
 * 按入口span的类型选择回归器
 */
public class ConcreateReplayer implements Replayer {

    @Resource
    private SpringMvcReplayer springMvcReplayer;

    @Resource
    private RemoteServiceReplayer remoteServiceReplayer;

    @Override
    public ReplayTraceResult replay(FlowReplayTrace trace) {
        FlowReplaySpan mainSpan = trace.getMainSpan();
        // A missing main span gives a null type, which matches neither branch below and falls
        // through to the exception.
        SpanType spanType = mainSpan != null ? mainSpan.getSpanType() : null;
        if (spanType == SpanType.SPRING_MVC) {
            return springMvcReplayer.replay(trace);
        }
        if (spanType == SpanType.REMOTE_SERVICE) {
            return remoteServiceReplayer.replay(trace);
        }
        throw new FlowReplayException("不支持回归的入口类型_" + spanType + "_traceId=" + trace.getTraceId());
    }
}
