/*
 * Span for a Feign client call, built from a reflected method. The declaring class name becomes
 * the type path, and both the arguments and the return value are stored in encoded form.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import java.lang.reflect.Method;

/**
 * FeignClient调用
 */
public class FeignClientFlowReplaySpan extends MethodFlowReplaySpan {

    private static final long serialVersionUID = 1L;

    @Override
    public SpanType getSpanType() {
        return SpanType.FEIGN_CLIENT;
    }

    public static FeignClientFlowReplaySpan createSpan(Method method, Object[] parameterValues, Object returnValue) {
        FeignClientFlowReplaySpan span = new FeignClientFlowReplaySpan();
        span.init(method.getDeclaringClass().getName(), method, parameterValues);
        span.setReturnValue(returnValue);
        return span;
    }
}
