/*
 * Around advice on every method of RedisTemplate and its subclasses. For read and write methods
 * called during a trace, it marks the call so nested intercepted calls pass through unrecorded. It
 * then runs the call and records its arguments and return value as a span. The mark is cleared on
 * both the success and the failure path.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RedisTemplateFlowReplaySpan;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RedisTemplate调用录制. 只录制直接在RedisTemplate上的读写, opsForXxx/boundXxx等取操作对象及配置方法不录制
 */
@Aspect
public class RecordRedisTemplatePlugin {

    private static final Logger log = LoggerFactory.getLogger(RecordRedisTemplatePlugin.class);

    @Around("execution(* org.springframework.data.redis.core.RedisTemplate+.*(..))")
    public Object redisTemplateJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        if (!isRecorded(signature) || !FlowReplayTrace.isTraced() || IgnoreSubInvokesContext.isMarked()) {
            return joinPoint.proceed();
        }
        Object[] parameterValues = joinPoint.getArgs();
        // The mark holds target, method name and arguments. Any intercepted call made while it is
        // set sees isMarked() and is not recorded on its own.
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
            RedisTemplateFlowReplaySpan span = RedisTemplateFlowReplaySpan.createSpan(signature, parameterValues);
            span.setReturnValue(ret);
            span.setTraceId(FlowReplayTrace.getCurrentTraceId());
            FlowReplayTrace.addSubSpan(span);
        } catch (Throwable e) {
            log.error("RedisTemplate_录制异常", e);
            FlowReplayTrace.remove();
        } finally {
            // Cleared even if building the span fails, so later calls on this thread are recorded
            // again.
            IgnoreSubInvokesContext.unmark();
        }
        return ret;
    }

    /**
     * 取操作对象(opsForXxx, boundXxx)、读写配置(getXxx, setXxx)、execute回调与初始化方法不录制
     */
    public static boolean isRecorded(MethodSignature signature) {
        String name = signature.getName();
        // A prefix test: for example delete, hasKey and expire are recorded, while getExpire,
        // executePipelined, afterPropertiesSet and isExposeConnection are not.
        return !(name.startsWith("opsFor") || name.startsWith("bound") || name.startsWith("get") || name.startsWith("set")
                || name.startsWith("execute") || name.startsWith("after") || name.startsWith("is"));
    }
}
