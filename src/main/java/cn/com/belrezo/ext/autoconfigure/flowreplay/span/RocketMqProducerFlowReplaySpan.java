/*
 * Span for a RocketMQ producer send, built from an AspectJ signature with the declaring type,
 * method and encoded arguments; its factory sets no return value.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import org.aspectj.lang.reflect.MethodSignature;

/**
 * rocketmq生产端发送
 */
public class RocketMqProducerFlowReplaySpan extends MethodFlowReplaySpan {

    private static final long serialVersionUID = 1L;

    @Override
    public SpanType getSpanType() {
        return SpanType.ROCKETMQ;
    }

    public static RocketMqProducerFlowReplaySpan createSpan(MethodSignature signature, Object[] parameterValues) {
        RocketMqProducerFlowReplaySpan span = new RocketMqProducerFlowReplaySpan();
        span.init(signature.getDeclaringTypeName(), signature.getMethod(), parameterValues);
        return span;
    }
}
