/*
 * Span for an RPC entry call. It can be built from an AspectJ signature when recording or from a
 * reflected method when replaying, and neither factory sets a return value.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import java.lang.reflect.Method;

import org.aspectj.lang.reflect.MethodSignature;

/**
 * 远程服务(RPC入口)调用
 */
public class RemoteServiceFlowReplaySpan extends MethodFlowReplaySpan {

    private static final long serialVersionUID = 1L;

    @Override
    public SpanType getSpanType() {
        return SpanType.REMOTE_SERVICE;
    }

    public static RemoteServiceFlowReplaySpan createSpan(MethodSignature signature, Object[] parameterValues) {
        RemoteServiceFlowReplaySpan span = new RemoteServiceFlowReplaySpan();
        span.init(signature.getDeclaringTypeName(), signature.getMethod(), parameterValues);
        return span;
    }

    /**
     * Used by the remote service replayer, which replaces the generated span id with the recorded
     * one.
     */
    public static RemoteServiceFlowReplaySpan createSpan(Method method, Object[] parameterValues) {
        RemoteServiceFlowReplaySpan span = new RemoteServiceFlowReplaySpan();
        span.init(method.getDeclaringClass().getName(), method, parameterValues);
        return span;
    }
}
