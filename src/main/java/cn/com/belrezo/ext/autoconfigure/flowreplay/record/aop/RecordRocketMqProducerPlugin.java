/*
 * Around advice on every send overload of DefaultMQProducer and its subclasses. It follows the
 * same mark, proceed and record steps as the RedisTemplate aspect but has no method-name filter. A
 * failed send discards the trace, and a recording error discards it while still returning the send
 * result.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RocketMqProducerFlowReplaySpan;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rocketmq生产端发送录制
 */
@Aspect
public class RecordRocketMqProducerPlugin {

    private static final Logger log = LoggerFactory.getLogger(RecordRocketMqProducerPlugin.class);

    @Around("execution(* org.apache.rocketmq.client.producer.DefaultMQProducer+.send(..))")
    public Object rocketMqProducerJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // While an outer call is marked, including another recorded send, this send passes through
        // unrecorded.
        if (!FlowReplayTrace.isTraced() || IgnoreSubInvokesContext.isMarked()) {
            return joinPoint.proceed();
        }
        Object[] parameterValues = joinPoint.getArgs();
        // The mark makes nested intercepted calls made during this send skip recording.
        IgnoreSubInvokesContext.instMark(joinPoint.getTarget(), signature.getName(), parameterValues);
        Object ret;
        try {
            ret = joinPoint.proceed();
        } catch (Throwable e) {
            // 调用失败不录制, 本次trace作废
            FlowReplayTrace.remove();
            // The finally below covers only the recording block, so the mark is cleared here
            // before rethrowing.
            IgnoreSubInvokesContext.unmark();
            throw e;
        }
        try {
            RocketMqProducerFlowReplaySpan span = RocketMqProducerFlowReplaySpan.createSpan(signature, parameterValues);
            span.setReturnValue(ret);
            span.setTraceId(FlowReplayTrace.getCurrentTraceId());
            FlowReplayTrace.addSubSpan(span);
        } catch (Throwable e) {
            log.error("RocketMqProducer_录制异常", e);
            FlowReplayTrace.remove();
        } finally {
            // Cleared even if building the span fails, so later calls on this thread are recorded
            // again.
            IgnoreSubInvokesContext.unmark();
        }
        return ret;
    }
}
