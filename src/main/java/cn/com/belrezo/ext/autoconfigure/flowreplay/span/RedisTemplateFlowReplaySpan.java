/*
 * Span for a RedisTemplate call, built from an AspectJ signature, that records the type, the
 * method and the encoded arguments; its factory sets no return value.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import org.aspectj.lang.reflect.MethodSignature;

/**
 * RedisTemplate调用
 */
public class RedisTemplateFlowReplaySpan extends MethodFlowReplaySpan {

    private static final long serialVersionUID = 1L;

    @Override
    public SpanType getSpanType() {
        return SpanType.REDIS;
    }

    public static RedisTemplateFlowReplaySpan createSpan(MethodSignature signature, Object[] parameterValues) {
        RedisTemplateFlowReplaySpan span = new RedisTemplateFlowReplaySpan();
        span.init(signature.getDeclaringTypeName(), signature.getMethod(), parameterValues);
        return span;
    }
}
