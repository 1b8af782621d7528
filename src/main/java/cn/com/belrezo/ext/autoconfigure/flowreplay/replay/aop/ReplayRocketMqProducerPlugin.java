/*
 * Intercepts every method of RocketMQ's DefaultMQProducer and its subclasses; during an active
 * replay, send calls are answered from the recording instead of reaching the broker, while other
 * methods and all calls outside replay run normally. A send takes the next recorded sub-span,
 * registers its own replay span, then checks span type, method name, parameter types, argument
 * values, return type and declaring type in that order. Type and name mismatches mark an error
 * code in ReplayTraceContext and throw FlowReplayException, whereas differing argument values are
 * only collected as StepDiffColumn entries.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayErrorMsgTypeEnum;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RocketMqProducerFlowReplaySpan;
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
 * 回放时拦截MQ的发送操作，用录制结果代替真实发送
 */
@Aspect
@Order
public class ReplayRocketMqProducerPlugin {

    private static final Logger log = LoggerFactory.getLogger(ReplayRocketMqProducerPlugin.class);


    /**
     * The + also matches subclasses, and the pattern takes every method, so non-send methods have
     * to be filtered inside the advice.
     */
    @Around(value = "execution(* org.apache.rocketmq.client.producer.DefaultMQProducer+.*(..))")
    public Object rocketMqProducerJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();

        // Both conditions must hold; otherwise the real producer method runs.
        if (FlowReplayUtils.isReplayEnv() && ReplayTraceContext.isReplaying()) {
            // This filter runs before pollSubSpan, so calls such as start or shutdown do not
            // consume a recorded span; every send overload passes it.
            if (!"send".equals(method.getName())) {
                return joinPoint.proceed();
            }
            // 获取录制中当前位置的span
            FlowReplaySpan span = ReplayTraceContext.pollSubSpan();

            // The same argument array feeds both the replay span and the deep comparison.
            Object[] parameterValues = joinPoint.getArgs();
            // 生成工作中的Span
            RocketMqProducerFlowReplaySpan replayDetailSpan = createReplayDetailSpan(signature, parameterValues, span);

            // 回放的span类型和录制的span类型是一致的
            if (span != null && SpanType.ROCKETMQ == span.getSpanType()) {
                // The cast relies on the ROCKETMQ span type checked just above.
                RocketMqProducerFlowReplaySpan rocketMqProducerSpan = (RocketMqProducerFlowReplaySpan) span;

                //1. 方法名称比较
                if (!FlowReplayUtils.isMethodEqual(rocketMqProducerSpan.getMethodName(), method)) {
                    // Step 1 fails with EM_1001, reporting the recorded method name against the
                    // replayed one.
                    String expert = rocketMqProducerSpan.getMethodName();
                    String actual = method.getName();
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1001, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }

                //2. 参数类型比较
                if (!FlowReplayUtils.isArgumentsTypesEqual(rocketMqProducerSpan.getParameterTypes(), method.getParameterTypes())) {
                    // The name alone cannot tell send overloads apart, so step 2 compares recorded
                    // type names with the replayed method's parameter classes, rendering both as
                    // strings for EM_1002.
                    String expert = FlowReplayUtils.stringArrayToString(rocketMqProducerSpan.getParameterTypes());
                    String actual = FlowReplayUtils.classArrayToString(method.getParameterTypes());
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1002, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
                //3. 参数列表的深度比较
                try {
                    // Differences are collected with the trace id and current span index and added
                    // to the context without failing; only a KryoException aborts, as EM_1006.
                    Set<StepDiffColumn> stepDiffColumns = FlowReplayUtils.compareArray(ReplayTraceContext.getContextTraceId(), ReplayTraceContext.getCurrentSpanIdx(), rocketMqProducerSpan.getParameterValues(), parameterValues);
                    ReplayTraceContext.addAllStepDiffColumns(stepDiffColumns);
                } catch (KryoException e) {
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1006, e);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
                //4. 返回值类型比较
                if (!FlowReplayUtils.isReturnTypeEqual(rocketMqProducerSpan.getReturnType(), method.getReturnType())) {
                    // Steps 4 and 5 run after the comparison, so its differences are already
                    // stored even if one of them fails.
                    String expert = rocketMqProducerSpan.getReturnType();
                    // The return type is compared by class name, for example a recorded
                    // org.apache.rocketmq.client.producer.SendResult against the replayed method's
                    // return class; a mismatch is EM_1004.
                    String actual = method.getReturnType() != null ? method.getReturnType().getName() : null;
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1004, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
                //5. 类名比较
                if (!FlowReplayUtils.isTypeFullPathEqual(rocketMqProducerSpan.getTypeFullPath(), signature.getDeclaringTypeName())) {
                    // Step 5 compares the recorded type path with the join point's declaring type
                    // name; a mismatch is EM_1005.
                    String expert = rocketMqProducerSpan.getTypeFullPath();
                    String actual = signature.getDeclaringTypeName();
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1005, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }

                // 录制结果作为回放的结果直接返回
                try {
                    // Reading the recorded return value can throw KryoException, reported as
                    // EM_1007; otherwise it is stored on the replay span and returned, and
                    // joinPoint.proceed is never reached, so nothing is sent.
                    Object mockRet = rocketMqProducerSpan.getReturnValue();
                    replayDetailSpan.setReturnValue(mockRet);
                    return mockRet;
                } catch (KryoException e) {
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1007, e);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
            } else {
                // Reached when pollSubSpan gives null (actual stays null) or a span of another
                // type; reported as EM_001 with ROCKETMQ as the expected type.
                String expert = SpanType.ROCKETMQ.name();
                String actual = span != null ? span.getSpanType().name() : null;
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_001, expert, actual);
                throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
            }
        }
        // 非回放直接跳过
        return joinPoint.proceed();
    }


    /**
     * Builds the replay-side span from the signature and live arguments, stamps the current trace
     * id and, when a recorded span exists, its span id, then appends it to the current trace.
     */
    private RocketMqProducerFlowReplaySpan createReplayDetailSpan(MethodSignature signature, Object[] parameterValues, FlowReplaySpan span) {
        RocketMqProducerFlowReplaySpan replayDetailSpan = RocketMqProducerFlowReplaySpan.createSpan(signature, parameterValues);
        replayDetailSpan.setTraceId(FlowReplayTrace.getCurrentTraceId());
        if (span != null) {
            replayDetailSpan.setSpanId(span.getSpanId());
        }
        FlowReplayTrace.addSubSpan(replayDetailSpan);
        return replayDetailSpan;
    }
}
