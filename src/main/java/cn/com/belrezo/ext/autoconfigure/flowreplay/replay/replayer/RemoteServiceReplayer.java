/*
 * Replays an RPC entry call inside the current thread. It resolves the recorded service type,
 * method and parameter types through the application class loader, fetches the bean of that type
 * and invokes the method with the decoded recorded arguments. Any resolution failure becomes an
 * EM_300 failure result before anything runs. Around the call it creates a fresh replay trace and
 * replay context, and clears both in a finally block. The context's error mark, not the thrown
 * exception, decides between a failure and a success result.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayErrorMsgTypeEnum;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceResult;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RemoteServiceFlowReplaySpan;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ClassUtils;

/**
 * 在本线程内直接调用录制的RemoteService方法重放RPC入口请求
 */
public class RemoteServiceReplayer implements Replayer, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public ReplayTraceResult replay(FlowReplayTrace trace) {
        RemoteServiceFlowReplaySpan span = (RemoteServiceFlowReplaySpan) trace.getMainSpan();
        String traceId = trace.getTraceId();
        RemoteServiceFlowReplaySpan replayMainSpan;
        Method method;
        Object bean;
        Object[] args;
        try {
            Class<?> type = ClassUtils.forName(span.getTypeFullPath(), applicationContext.getClassLoader());
            // A null parameter-type array marks a no-arg method, so the array stays empty and
            // getMethod looks up the zero-arg overload.
            Class<?>[] parameterTypes = new Class<?>[span.getParameterTypes() != null ? span.getParameterTypes().length : 0];
            for (int i = 0; i < parameterTypes.length; i++) {
                parameterTypes[i] = ClassUtils.forName(span.getParameterTypes()[i], applicationContext.getClassLoader());
            }
            method = type.getMethod(span.getMethodName(), parameterTypes);
            // Lookup is by type, so a missing or non-unique bean raises a BeansException, which
            // the catch below turns into a resolution failure.
            bean = applicationContext.getBean(type);
            args = span.getParameterValues();
        } catch (ClassNotFoundException | NoSuchMethodException | BeansException e) {
            return ReplayTraceResult.failResult(trace, null, FlowReplayErrorMsgTypeEnum.EM_300, e.toString(), null);
        }
        // Mocked system time is set only when the trace recorded an offset from its start; the
        // timestamp is derived from that offset.
        if (trace.getSecondsAfterStart() != null) {
            ReplayContextHolder.setMockSysTime(ReplayContextHolder.calculateTraceTimestamp(trace.getSecondsAfterStart()));
        }
        replayMainSpan = RemoteServiceFlowReplaySpan.createSpan(method, args);
        replayMainSpan.setSpanId(span.getSpanId());
        replayMainSpan.setTraceId(traceId);
        // The replay trace must exist before the context is created, because the context is built
        // from FlowReplayTrace.get().
        FlowReplayTrace.createReplayTrace(replayMainSpan, traceId);
        ReplayTraceContext.create(trace, FlowReplayTrace.get());
        Object ret = null;
        ReplayTraceContext context;
        try {
            // If the method throws, ret stays null and the outcome depends only on the context
            // checked below.
            ret = method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            // 业务异常: 上下文中标记的错误为准
        } catch (IllegalAccessException e) {
            throw new FlowReplayException(e);
        } finally {
            // Runs even when IllegalAccessException is rethrown, so the context and trace created
            // above are always cleared.
            context = ReplayTraceContext.getAndRemove();
            FlowReplayTrace.remove();
        }
        // A marked error wins even when the call returned normally; the detail trace and step diff
        // columns are still reported.
        if (context.isErrorMarked()) {
            return ReplayTraceResult.failResult(trace, context.getReplayDetailTrace(), context.getErrorMsgType(),
                    context.getErrorMsgDetail(), context.getStepDiffColumns());
        }
        // The return value is recorded on the replay main span and also sent back as fastjson
        // bytes.
        replayMainSpan.setReturnValue(ret);
        return ReplayTraceResult.successResult(trace, context.getReplayDetailTrace(), JSON.toJSONBytes(ret),
                context.getStepDiffColumns());
    }

}
