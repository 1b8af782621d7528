/*
 * Servlet filter that turns a request tagged with a replay trace id into one replayed case. It
 * claims the recorded trace left by the replayer and sets the mocked clock to that case's recorded
 * time. It creates the replay main span and the thread-bound trace and trace context, and
 * publishes the context under the trace id before running the chain. Requests with no known trace
 * id, or arriving when no replay runs, pass through unchanged. After the chain it records the
 * matched URI pattern and clears the thread-bound state.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.FlowReplayTraceMapHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.ReplayTraceContextMapHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.SpringMvcReplayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpringMvcFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.BodyReaderHttpServletRequestWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.HandlerMapping;

/**
 * SpringMvc 请求回放过滤器: SpringMvcReplayer发来的带traceId的请求, 在本线程建立该用例的回放上下文,
 * 并在请求执行前交给SpringMvcReplayer(它收到响应即读取, 可能早于本请求结束)
 */
public class ReplaySpringMvcFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String traceId = req.getHeader(SpringMvcReplayer.TRACE_ID);
        // getAndRemove lets each recorded trace be claimed once. A second request with the same id
        // finds nothing and runs as a normal request.
        FlowReplayTrace trace = traceId != null ? FlowReplayTraceMapHolder.getAndRemove(traceId) : null;
        if (trace == null || !ReplayContextHolder.isReplaying()) {
            chain.doFilter(request, response);
            return;
        }
        BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper(req);
        // 系统时间切到该用例录制时的时间
        if (trace.getSecondsAfterStart() != null) {
            // A null offset leaves the clock as it is. Otherwise the mocked time is derived from
            // the replay's start time and the case's offset in seconds.
            ReplayContextHolder.setMockSysTime(ReplayContextHolder.calculateTraceTimestamp(trace.getSecondsAfterStart()));
        }
        SpringMvcFlowReplaySpan replayMainSpan = SpringMvcFlowReplaySpan.createSpan(requestWrapper);
        // Copying the recorded main spanId pairs the replayed main span with the recorded one.
        replayMainSpan.setSpanId(trace.getMainSpan().getSpanId());
        replayMainSpan.setTraceId(traceId);
        FlowReplayTrace.createReplayTrace(replayMainSpan, traceId);
        // The order matters: the replay trace must exist on this thread before the context is
        // created from FlowReplayTrace.get(), and before the aspects consume sub-spans during the
        // chain.
        ReplayTraceContext.create(trace, FlowReplayTrace.get());
        // Published by trace id so the replayer can reach this case's context from another thread.
        ReplayTraceContextMapHolder.set(traceId, ReplayTraceContext.get());
        try {
            chain.doFilter(requestWrapper, response);
        } finally {
            // Spring MVC sets the best matching pattern during handling, so it is read after the
            // chain. It is null when no handler matched. Clearing the thread-locals in finally
            // keeps replay state from leaking into the next request on a pooled thread.
            replayMainSpan.setSpringBestMatchingUri((String) requestWrapper.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE));
            ReplayTraceContext.remove();
            FlowReplayTrace.remove();
        }
    }
}
