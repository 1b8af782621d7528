/*
 * Around advice on every method of RedisTemplate and its subclasses. Outside a replay it runs the
 * call unchanged. During a replay, calls that RecordRedisTemplatePlugin does not record also run
 * for real. For recorded calls it takes the next recorded sub-span and logs a replay-detail span.
 * It checks that the recorded span is a Redis span and that method name, parameter types, return
 * type and declaring class all match, and adds parameter value diffs. It then returns the recorded
 * result without touching Redis. A mismatch or read error marks a typed error and throws
 * FlowReplayException.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayErrorMsgTypeEnum;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordRedisTemplatePlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RedisTemplateFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpanType;

import java.lang.reflect.Method;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

import shaded.com.esotericsoftware.kryo.KryoException;

/**
 * 回放时拦截RedisTemplate上的读写，用录制结果代替真实调用
 */
@Aspect
@Order
public class ReplayRedisTemplatePlugin {

    private static final Logger log = LoggerFactory.getLogger(ReplayRedisTemplatePlugin.class);


    /**
     * The plus sign makes the pointcut cover subclasses of RedisTemplate as well.
     */
    @Around(value = "execution(* org.springframework.data.redis.core.RedisTemplate+.*(..))")
    public Object redisTemplateJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();

        if (FlowReplayUtils.isReplayEnv() && ReplayTraceContext.isReplaying()) {
            // This uses the same filter as recording. Unrecorded calls therefore consume no span
            // here, which keeps the replay position aligned with the recorded sequence.
            if (!RecordRedisTemplatePlugin.isRecorded(signature)) {
                return joinPoint.proceed();
            }
            // 获取录制中当前位置的span
            FlowReplaySpan span = ReplayTraceContext.pollSubSpan();

            Object[] parameterValues = joinPoint.getArgs();
            // 生成工作中的Span
            RedisTemplateFlowReplaySpan replayDetailSpan = createReplayDetailSpan(signature, parameterValues, span);

            // 回放的span类型和录制的span类型是一致的
            if (span != null && SpanType.REDIS == span.getSpanType()) {
                RedisTemplateFlowReplaySpan recordSpan = (RedisTemplateFlowReplaySpan) span;

                //1. 方法名称比较
                if (!FlowReplayUtils.isMethodEqual(recordSpan.getMethodName(), method)) {
                    String expert = recordSpan.getMethodName();
                    String actual = method.getName();
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_102, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }

                //2. 参数类型比较
                if (!FlowReplayUtils.isArgumentsTypesEqual(recordSpan.getParameterTypes(), method.getParameterTypes())) {
                    String expert = FlowReplayUtils.stringArrayToString(recordSpan.getParameterTypes());
                    String actual = FlowReplayUtils.classArrayToString(method.getParameterTypes());
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_100, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
                //3. 参数列表的深度比较
                try {
                    // Differing parameter values, such as another key string, are only recorded as
                    // step diff columns under the trace id and span index. The call still
                    // succeeds. Only a KryoException makes this step fail.
                    Set<StepDiffColumn> stepDiffColumns = FlowReplayUtils.compareArray(ReplayTraceContext.getContextTraceId(), ReplayTraceContext.getCurrentSpanIdx(), recordSpan.getParameterValues(), parameterValues);
                    ReplayTraceContext.addAllStepDiffColumns(stepDiffColumns);
                } catch (KryoException e) {
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_103, e);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
                //4. 返回值类型比较
                if (!FlowReplayUtils.isReturnTypeEqual(recordSpan.getReturnType(), method.getReturnType())) {
                    String expert = recordSpan.getReturnType();
                    String actual = method.getReturnType() != null ? method.getReturnType().getName() : null;
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_105, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
                //5. 类名比较
                if (!FlowReplayUtils.isTypeFullPathEqual(recordSpan.getTypeFullPath(), signature.getDeclaringTypeName())) {
                    String expert = recordSpan.getTypeFullPath();
                    String actual = signature.getDeclaringTypeName();
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_106, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }

                // 录制结果作为回放的结果直接返回
                try {
                    // The real Redis call is skipped, and the recorded value is returned. Failing
                    // to read that value is EM_104.
                    Object mockRet = recordSpan.getReturnValue();
                    replayDetailSpan.setReturnValue(mockRet);
                    return mockRet;
                } catch (KryoException e) {
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_104, e);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
            } else {
                // Reached when there is no recorded span left or the next one is not a Redis span.
                // The error gives REDIS as expected and the actual type, or null.
                String expert = SpanType.REDIS.name();
                String actual = span != null ? span.getSpanType().name() : null;
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_001, expert, actual);
                throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
            }
        }
        // 非回放直接跳过
        return joinPoint.proceed();
    }


    /**
     * Builds this call's span from the live signature and arguments. It copies the recorded spanId
     * when a recorded span exists, then appends the span to the current FlowReplayTrace.
     */
    private RedisTemplateFlowReplaySpan createReplayDetailSpan(MethodSignature signature, Object[] parameterValues, FlowReplaySpan span) {
        RedisTemplateFlowReplaySpan replayDetailSpan = RedisTemplateFlowReplaySpan.createSpan(signature, parameterValues);
        replayDetailSpan.setTraceId(FlowReplayTrace.getCurrentTraceId());
        if (span != null) {
            replayDetailSpan.setSpanId(span.getSpanId());
        }
        FlowReplayTrace.addSubSpan(replayDetailSpan);
        return replayDetailSpan;
    }
}
