/*
 * Span for a call to a method marked as a custom span, built from an AspectJ method signature. It
 * records the declaring type, method and arguments through the shared init, and stores the encoded
 * return value at once.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import org.aspectj.lang.reflect.MethodSignature;

/**
 * 自定义span: 标注了FlowReplayCustomizeSpan的方法调用
 */
public class CustomizeFlowReplaySpan extends MethodFlowReplaySpan {

    private static final long serialVersionUID = 1L;

    @Override
    public SpanType getSpanType() {
        return SpanType.CUSTOMIZE;
    }

    public static CustomizeFlowReplaySpan createSpan(MethodSignature signature, Object[] parameterValues, Object returnValue) {
        CustomizeFlowReplaySpan span = new CustomizeFlowReplaySpan();
        span.init(signature.getDeclaringTypeName(), signature.getMethod(), parameterValues);
        span.setReturnValue(returnValue);
        return span;
    }
}
