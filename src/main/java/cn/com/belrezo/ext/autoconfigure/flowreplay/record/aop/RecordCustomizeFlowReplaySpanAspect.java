/*
 * Records a custom replay span around any method annotated with FlowReplayCustomizeSpan while a
 * trace is active. The invocation is marked in IgnoreSubInvokesContext before it runs, and the
 * mark is cleared on both paths. A business exception also removes the trace and is rethrown. A
 * successful result becomes a span carrying the current trace id and is added as a sub-span.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import cn.com.talrevex.boot.flowreplay.FlowReplayCustomizeSpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.CustomizeFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class RecordCustomizeFlowReplaySpanAspect {
    private static final Logger log = LoggerFactory.getLogger(RecordCustomizeFlowReplaySpanAspect.class);


    @Around(value = "execution(* *.*(..)) && @annotation(cn.com.talrevex.boot.flowreplay.FlowReplayCustomizeSpan)")
    public Object customizeSpanRecordAspect(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        FlowReplayCustomizeSpan methodAnnotation = signature.getMethod().getAnnotation(FlowReplayCustomizeSpan.class);
        // Untraced calls run without recording or marking.
        if (methodAnnotation == null || !FlowReplayTrace.isTraced()) {
            return joinPoint.proceed();
        }
        //如果有标记，直接调用
        if (IgnoreSubInvokesContext.isMarked()) {
            return joinPoint.proceed();
        }
        Method method = signature.getMethod();
        Object[] parameterValues = joinPoint.getArgs();
        Object obj = joinPoint.getTarget();
        // Marking before proceeding makes annotated methods called from inside this one see
        // isMarked and skip recording, so only the outermost call becomes a span.
        IgnoreSubInvokesContext.instMark(obj, method.getName(), parameterValues);
        Object ret;
        try {
            ret = joinPoint.proceed();
        } catch (Throwable e) {
            //业务抛出异常，需要清理[进入标记-退出标记]和[开始-结束]上下文
            FlowReplayTrace.remove();
            IgnoreSubInvokesContext.unmark();
            throw e;
        }
        try {
            CustomizeFlowReplaySpan span = CustomizeFlowReplaySpan.createSpan(signature, parameterValues, ret);
            span.setTraceId(FlowReplayTrace.getCurrentTraceId());
            FlowReplayTrace.addSubSpan(span);
            log.debug("Customize录制_traceId={}_spanId={}", span.getTraceId(), span.getSpanId());
        } catch (Throwable e) {
            log.error("Customize_录制异常", e);
            // A failure while building or adding the span is only logged, so the caller still gets
            // the business result, and the finally block still unmarks.
            return ret;
        } finally {
            IgnoreSubInvokesContext.unmark();
        }
        return ret;
    }
}
