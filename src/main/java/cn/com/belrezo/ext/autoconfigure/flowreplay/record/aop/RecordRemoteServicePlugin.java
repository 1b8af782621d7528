/*
 * Around advice on every method of classes whose simple name matches Remote*ServiceImpl; it
 * records the call as a trace when a session is recording and the sampler selects it. Before the
 * call, tryTrace resets the thread's trace state, builds the main span from the signature and
 * arguments, and starts a trace. After a successful call, tryStoreTrace attaches the return value
 * and queues the trace on the RecordContext. Both helpers log their own errors instead of passing
 * them to the caller.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler.RecordSampler;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.RemoteServiceFlowReplaySpan;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 远程RPC服务调用录制
 */
@Aspect
public class RecordRemoteServicePlugin {

    private static final Logger log = LoggerFactory.getLogger(RecordRemoteServicePlugin.class);
    /**
     * Gson serializes return values here; the result is then reparsed with fastjson in
     * tryStoreTrace.
     */
    private static final Gson gson = new Gson();

    @Resource
    private RecordSampler recordSampler;//录制采样器

    @Around("execution(* *..Remote*ServiceImpl.*(..))")
    public Object remoteServiceJoinPoint(ProceedingJoinPoint point) throws Throwable {
        RemoteServiceFlowReplaySpan mainSpan = null;
        Object returnValue = null;
        try {
            // If trace setup fails, the error is logged and the call still proceeds untraced, with
            // mainSpan left null.
            mainSpan = tryTrace(point);
        } catch (Throwable t) {
            log.error("RecordRemoteService_tryTrace_error", t);
        }
        //下行，执行链下传
        try {
            returnValue = point.proceed();
        } catch (Throwable t) {
            // A failed call is not recorded; only the thread's trace is cleared.
            if (mainSpan != null) {
                FlowReplayTrace.remove();
                // With mainSpan null, the finally block's tryStoreTrace returns at once, so a call
                // that threw is never queued.
                mainSpan = null;
            }
            throw t;
        } finally {
            //上行，采集返回
            tryStoreTrace(mainSpan, returnValue);
        }
        return returnValue;
    }


    private RemoteServiceFlowReplaySpan tryTrace(ProceedingJoinPoint point) {
        RemoteServiceFlowReplaySpan mainSpan = null;
        // The sampler is consulted only while a session is recording, because of short-circuit
        // evaluation.
        if (RecordContextHolder.isRecording() && recordSampler.isSampled()) {
            //初始化AOP获取数据
            MethodSignature methodSignature = (MethodSignature) point.getSignature();
            Object[] parameterValues = point.getArgs();
            //清空当前Span环境
            FlowReplayTrace.cleanRecordEnv();
            //创建新的Span
            mainSpan = RemoteServiceFlowReplaySpan.createSpan(methodSignature, parameterValues);
            //创建新的Trace
            FlowReplayTrace.createTrace(mainSpan);
            // The trace id is read only after createTrace, which is what establishes the current
            // trace.
            mainSpan.setTraceId(FlowReplayTrace.getCurrentTraceId());
            //清除当前线程的忽略子调用标记
            IgnoreSubInvokesContext.unmark();
        }
        return mainSpan;
    }

    private void tryStoreTrace(RemoteServiceFlowReplaySpan mainSpan, Object returnValue) {
        RecordContext context = RecordContextHolder.getRecordContext();
        // A null span means the call was not sampled, setup failed, or the call threw.
        if (context == null || mainSpan == null) {
            return;
        }
        try {
            // The return value goes into a Gson tree, and its JSON text is parsed by fastjson, so
            // the span stores a parsed JSON value rather than the live returned object.
            JsonElement jsonTree = gson.toJsonTree(returnValue);
            mainSpan.setReturnValue(JSON.parse(jsonTree.toString()));
            FlowReplayTrace trace = FlowReplayTrace.get();
            if (trace != null) {
                //本次请求成功记录，将其加入待发送队列
                context.offerTrace(trace);
            }
        } catch (Throwable t) {
            log.error("RecordRemoteServicePlugin_tryStoreTrace_error", t);
        } finally {
            // The thread's trace is cleared even when serialization fails, so the next call on
            // this thread starts clean.
            FlowReplayTrace.remove();
        }
    }
}
