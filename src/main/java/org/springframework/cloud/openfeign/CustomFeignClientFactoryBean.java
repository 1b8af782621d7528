/*
 * Wraps each Feign client built by the parent factory bean in two layers of JDK dynamic proxies.
 * The inner layer fills the current RpcContext with the method, arguments, source and target
 * service before delegating, and when the CAT classes are present it can also wrap the call in a
 * CAT transaction. The outer layer either records successful calls as sub-spans of the current
 * flow-replay trace or, in a replay environment, answers calls from recorded spans without
 * reaching the inner layer. A call therefore runs outer handler, then inner handler, then the
 * Feign client, and each handler passes equals, hashCode, toString and default methods straight to
 * its target.
 */
package org.springframework.cloud.openfeign;

import cn.com.talrevex.boot.cat.CatWithArgs;
import cn.com.talrevex.boot.exception.BizException;
import cn.com.belrezo.ext.autoconfigure.cat.context.CatContext;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayErrorMsgTypeEnum;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.IgnoreSubInvokesContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FeignClientFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpanType;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Event;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.AbstractMessage;
import com.google.common.annotations.VisibleForTesting;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.com.esotericsoftware.kryo.KryoException;

/**
 *
 * 1. 添加cat的埋点
 * 2. 记录rpc上下文
 *
 */
public class CustomFeignClientFactoryBean extends FeignClientFactoryBean {

    private static final Logger log = LoggerFactory.getLogger(CustomFeignClientFactoryBean.class);

    /**
     * Injected through the setter; used as the source service id in RpcContext, as the CAT
     * "PigeonCall.app" event name and as the "X-Rpc-Client" attachment, so it must be set before
     * getObject builds the proxies.
     */
    private String springApplicationName;

    /**
     * The object Spring hands out for the client interface is the layered proxy, never the bare
     * Feign client from the parent.
     */
    @Override
    public Object getObject() {
        //super.getObject()获的代理的实现类
        return proxy(super.getObject());
    }

    /**
     * Builds the inner RpcContext/CAT layer first and then puts a record or replay layer around
     * it, so record and replay logic sees each call before RpcContext is filled.
     */
    Object proxy(Object feignClient) {
        Class classType = super.getObjectType();
        Object proxyInstance = proxyInstance(classType, feignClient);
        // The record-or-replay choice is made once, when the bean is built; the replay handler
        // still checks the environment again on every call.
        if(FlowReplayUtils.isReplayEnv()) {
            proxyInstance = Proxy.newProxyInstance(proxyInstance.getClass().getClassLoader(), new Class[] {classType},
                    new FlowReplayFeignClientInvocationHandler(proxyInstance));
        } else {
            proxyInstance = Proxy.newProxyInstance(proxyInstance.getClass().getClassLoader(), new Class[] {classType},
                    new FlowRecordFeignClientInvocationHandler(proxyInstance));
        }
        return proxyInstance;
    }

    /**
     * getName() is passed as the target service id; the Cat-aware handler is chosen only when the
     * CAT classes are on the classpath, while whether CAT is enabled is checked per call.
     */
    private Object proxyInstance(Class classType, Object feignClient) {
        if (CatUtils.isCatClassExists()) {
            //添加打点日志
            return Proxy.newProxyInstance(classType.getClassLoader(), new Class[]{classType},
                    new FeignClientInvocationHandlerWithCat(springApplicationName, feignClient, getName()));
        } else {
            return Proxy.newProxyInstance(classType.getClassLoader(), new Class[]{classType},
                    new FeignClientInvocationHandler(springApplicationName, feignClient, getName()));
        }
    }

    /**
     * Shared base for the record and replay handlers: holds the proxy it wraps and the reflective
     * call helper.
     */
    public static abstract class FlowReplayInvocationHandler implements InvocationHandler {

        /**
         * The inner RpcContext/CAT proxy built by proxyInstance, not the raw Feign client.
         */
        protected final Object original;

        FlowReplayInvocationHandler(Object original) {
            this.original = original;
        }

        /**
         * 返回用户异常
         */
        protected Object invokeMethodInner(Method method, Object target, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (Throwable e) {

                Throwable e1 = e;
                // Method.invoke wraps anything the target throws in InvocationTargetException;
                // unwrapping it makes callers of the proxy see the original exception.
                if (e1 instanceof InvocationTargetException) {
                    InvocationTargetException ite = (InvocationTargetException) e1;
                    e1 = ite.getTargetException();
                }
                // A BizException carried inside HystrixBadRequestException is rethrown on its own,
                // matching what the inner handler already does.
                if (e1 instanceof HystrixBadRequestException
                        && e1.getCause() != null && e1.getCause() instanceof BizException) {
                    e1 = e1.getCause();
                }
                throw e1;

            }
        }
    }

    /**
     * Outer handler used outside replay: runs the real call and, when a flow-replay trace is
     * active, adds a FeignClientFlowReplaySpan holding method, arguments and return value to that
     * trace.
     */
    public static class FlowRecordFeignClientInvocationHandler extends FlowReplayInvocationHandler {

        FlowRecordFeignClientInvocationHandler(Object original) {
            super(original);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // Object methods and default interface methods are forwarded without recording.
            if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName)
                    || method.isDefault()) {
                return invokeMethodInner(method, original, args);
            }
            // 不在traced中直接返回
            if (!FlowReplayTrace.isTraced() || IgnoreSubInvokesContext.isMarked()) {
                // Reached when no trace is active or when IgnoreSubInvokesContext is already
                // marked, which is the case for a call nested inside another marked call, so only
                // the outer call is recorded.
                return invokeMethodInner(method, original, args);
            }

            // 标记忽略子调用
            IgnoreSubInvokesContext.instMark(original, method.getName(), args);
            // instMark is set just before the real call so nested instrumented calls made during
            // it take the pass-through branch above.
            Object ret;
            try {

                ret = invokeMethodInner(method, original, args);

            } catch (Throwable t) {

                // FeignClient调用失败的情况目前不做录制
                if (FlowReplayTrace.isTraced()) {
                    // A failed call drops the whole current trace and clears the mark, then
                    // rethrows the business exception unchanged; if the trace is no longer active,
                    // neither cleanup step runs.
                    FlowReplayTrace.remove();
                    IgnoreSubInvokesContext.unmark();
                }
                throw t;

            }

            try {

                // The span is only built after a successful call, with the real return value.
                FeignClientFlowReplaySpan span = FeignClientFlowReplaySpan.createSpan(method, args, ret);
                span.setTraceId(FlowReplayTrace.getCurrentTraceId());
                FlowReplayTrace.addSubSpan(span);

            } catch (Throwable t) {

                // A recording failure is logged and the trace removed, but the business result
                // computed above is still returned.
                log.error("feignClient录制异常", t);
                // 内部异常不影响正常服务的运行
                FlowReplayTrace.remove();

            } finally {

                // Clears the mark on both recording paths so later calls on this thread can be
                // recorded again.
                IgnoreSubInvokesContext.unmark();

            }

            return ret;
        }
    }

    /**
     * Outer handler used in a replay environment: instead of calling the service it checks the
     * call against the next recorded span and returns that span's recorded return value.
     */
    public static class FlowReplayFeignClientInvocationHandler extends FlowReplayInvocationHandler {

        FlowReplayFeignClientInvocationHandler(Object original) {
            super(original);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName)
                    || method.isDefault()) {
                return invokeMethodInner(method, original, args);
            }

            // 不在回放中直接调用
            if (!FlowReplayUtils.isReplayEnv() || !ReplayTraceContext.isReplaying()) {
                // Outside an active replay the call goes through to the inner proxy as usual.
                return invokeMethodInner(method, original, args);
            }

            // The recorded span this call is matched against; recorded and replayed Feign calls
            // must line up in the same order.
            FlowReplaySpan span = ReplayTraceContext.pollSubSpan();
            // Built before any check, so even a mismatched call leaves a detail span in the
            // current trace.
            FeignClientFlowReplaySpan replayDetailSpan = createReplayDetailSpan(method, args, span);

            // No recorded span, or one of another type, means the replayed flow diverged from the
            // recording: error EM_001 with expected FEIGN_CLIENT and the actual type or null.
            if (span == null || SpanType.FEIGN_CLIENT != span.getSpanType()) {
                String expert = SpanType.FEIGN_CLIENT.name();
                String actual = span != null ? span.getSpanType().name() : null;
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_001, expert, actual);
                throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
            }

            FeignClientFlowReplaySpan feignClientSpan = (FeignClientFlowReplaySpan) span;

            // 比较接口配置和RPC调用入参、返回录制的返回值
            if (isRequestEqual(feignClientSpan, method, args)) {
                // Only a fully matching request gets the recorded value; it is also copied to the
                // detail span so the replay result shows what was returned.
                try {
                    Object mockRet = feignClientSpan.getReturnValue();
                    replayDetailSpan.setReturnValue(mockRet);
                    return mockRet;
                } catch (KryoException e) {
                    // 序列化失败
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_207, e);
                }
            }
            // Reached on any mismatch or deserialisation failure; the message is whatever error
            // ReplayTraceContext collected.
            throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
        }

        /**
         * Creates the replay-side span with no return value, stamps it with the current trace id,
         * and gives it the recorded span's id when one exists so both can be paired.
         */
        private FeignClientFlowReplaySpan createReplayDetailSpan(Method method, Object[] args,
                                                                 FlowReplaySpan span) {

            FeignClientFlowReplaySpan replayDetailSpan = FeignClientFlowReplaySpan.createSpan(method, args, null);
            replayDetailSpan.setTraceId(FlowReplayTrace.getCurrentTraceId());
            if (span != null) {
                replayDetailSpan.setSpanId(span.getSpanId());
            }
            FlowReplayTrace.addSubSpan(replayDetailSpan);
            return replayDetailSpan;

        }

        /**
         * Checks run in order and stop at the first failure, each marking its own error: declaring
         * type (EM_205), API name (EM_201), parameter types (EM_202), argument values, then return
         * type (EM_204). Differing argument values do not fail the match; they are only added as
         * step diff columns, and only a KryoException in that comparison returns false (EM_206).
         */
        private boolean isRequestEqual(FeignClientFlowReplaySpan feignClientSpan, Method currentMethod, Object[] currentArgs) {

            // 录制的类充分路径和回放的服务填充路径一致
            if (!isTypeFullPathEqual(feignClientSpan, currentMethod)) {
                // Expected is the recorded type path, actual the declaring interface of the
                // replayed method.
                String expert = feignClientSpan.getTypeFullPath();
                String actual = currentMethod.getDeclaringClass().getName();
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_205, expert, actual);
                return false;
            }

            if (!isApiNameEqual(feignClientSpan, currentMethod)) {
                // The comparison uses API names, but the error reports the recorded and current
                // method names.
                String expert = feignClientSpan.getMethodName();
                String actual = currentMethod.getName();
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_201, expert, actual);
                return false;
            }

            if (!isParameterTypesEqual(feignClientSpan, currentMethod)) {
                String expert = FlowReplayUtils.stringArrayToString(feignClientSpan.getParameterTypes());
                String actual = FlowReplayUtils.classArrayToString(currentMethod.getParameterTypes());
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_202, expert, actual);
                return false;
            }

            try {
                // Compares recorded and current argument values under the current trace id and
                // span index; the resulting differences are collected for reporting.
                java.util.Set<StepDiffColumn> stepDiffColumns =
                        FlowReplayUtils.compareArray(ReplayTraceContext.getContextTraceId(), ReplayTraceContext.getCurrentSpanIdx(),
                                feignClientSpan.getParameterValues(), currentArgs);
                ReplayTraceContext.addAllStepDiffColumns(stepDiffColumns);
            } catch (KryoException e) {
                // 序列化失败
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_206, e);
                return false;
            }

            /**
             * 以录制的返回结果为准, 回放实际返回的有可能由于函数升级导致字段变更
             */
            if (!isReturnTypeEqual(feignClientSpan, currentMethod)) {
                // The check compares return type names; the recorded value is returned, and the
                // comment above notes the live result might differ in fields.
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_204);
                return false;
            }
            // 其余结果都是成功
            return true;

        }

        private boolean isTypeFullPathEqual(FeignClientFlowReplaySpan feignClientSpan, Method currentMethod) {

            String spanTypeFullPath = feignClientSpan.getTypeFullPath();
            String currentTypeFullPath = currentMethod.getDeclaringClass().getName();

            return Objects.equals(spanTypeFullPath, currentTypeFullPath);
        }

        private boolean isApiNameEqual(FeignClientFlowReplaySpan feignClientSpan, Method currentMethod) {
            // The current API name is derived from the method by FlowReplayUtils, so it must be
            // derived the same way the recorded value was.
            String spanApiName = feignClientSpan.getApiName();
            String currentApiName = FlowReplayUtils.parseApiNameByMethod(currentMethod);

            return Objects.equals(spanApiName, currentApiName);
        }

        private boolean isParameterTypesEqual(FeignClientFlowReplaySpan feignClientSpan, Method currentMethod) {
            String[] spanParameterTypes = feignClientSpan.getParameterTypes();

            Class[] currentParameterTypes = currentMethod.getParameterTypes();
            int currentLength = currentParameterTypes.length;
            // A method with no parameters yields null rather than an empty array, so deepEquals
            // matches only a recorded null there; otherwise names are compared element by element,
            // e.g. ["java.lang.Long"] against Long.class.getName().
            String[] currentParameterTypeNames = null;
            if (currentLength > 0) {
                currentParameterTypeNames = new String[currentLength];
                for (int i = 0; i < currentLength; i++) {
                    currentParameterTypeNames[i] = currentParameterTypes[i].getName();
                }
            }

            return Objects.deepEquals(spanParameterTypes, currentParameterTypeNames);
        }

        private boolean isReturnTypeEqual(FeignClientFlowReplaySpan feignClientSpan, Method currentMethod) {
            // Compared as strings, so the recorded return type must be the fully qualified class
            // name such as "java.lang.String".
            Object spanReturnType = feignClientSpan.getReturnType();
            return Objects.equals(spanReturnType, currentMethod.getReturnType().getName());
        }

    }

    /**
     * Inner handler used when the CAT classes are absent: fills RpcContext and delegates to the
     * Feign client.
     */
    @VisibleForTesting
    public static class FeignClientInvocationHandler implements InvocationHandler {
        protected final String springApplicationName;
        /**
         * The Feign client name from the factory bean, stored in RpcContext as the target service
         * id.
         */
        protected final String serverName;
        /**
         * The Feign client instance returned by the parent factory bean.
         */
        protected final Object original;

        FeignClientInvocationHandler(final String springApplicationName, final Object original,
                                     final String serverName) {
            this.springApplicationName = springApplicationName;
            this.original = original;
            this.serverName = serverName;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName)
                    || method.isDefault()) {

                return invokeMethodInner(method, original, args);

            }

            // RpcContext is filled before the call so code running inside the Feign request can
            // read the method, arguments and service ids.
            RpcContext.getContext().setMethod(method);
            RpcContext.getContext().setInvokeArgs(args);
            RpcContext.getContext().setSourceServiceId(springApplicationName);
            RpcContext.getContext().setTargetServiceId(serverName);
            return invokeMethodInner(method, original, args);

        }

        /**
         * @param method  feign-client方法
         * @param args    feign-client方法参数
         */
        protected Object invokeMethodInner(Method method, Object target, Object[] args) throws Throwable {
            try {
                return method.invoke(target, args);
            } catch (Throwable e) {

                Throwable e1 = e;
                if (e1 instanceof InvocationTargetException) {
                    InvocationTargetException ite = (InvocationTargetException) e1;
                    e1 = ite.getTargetException();
                }
                if (e1 instanceof HystrixBadRequestException
                        && e1.getCause() != null && e1.getCause() instanceof BizException) {
                    //当业务异常的时候，为了不触发hystrix的开启，此处抛出原始业务异常去掉外部HystrixBadRequestException
                    e1 = e1.getCause();
                }
                throw e1;
            }
        }
    }

    /**
     * Inner handler used when the CAT classes are present; adds a CAT transaction around each call
     * when CAT is enabled.
     */
    @VisibleForTesting
    public static class FeignClientInvocationHandlerWithCat extends FeignClientInvocationHandler {

        FeignClientInvocationHandlerWithCat(final String springApplicationName, final Object original,
                                            final String serverName) {
            super(springApplicationName, original, serverName);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            if ("equals".equals(methodName) || "hashCode".equals(methodName) || "toString".equals(methodName)
                    || method.isDefault()) {

                return invokeMethodInner(method, original, args);

            }

            RpcContext.getContext().setMethod(method);
            RpcContext.getContext().setInvokeArgs(args);
            RpcContext.getContext().setSourceServiceId(springApplicationName);
            RpcContext.getContext().setTargetServiceId(serverName);

            // CAT may be present but disabled, in which case the call behaves like the plain
            // handler.
            if (!CatUtils.isCatEnabled()) {
                return invokeMethodInner(method, original, args);
            }
            return invokeWithCatTransaction(method, args);

        }

        /**
         * Opens a "PigeonCall" transaction named after the method, runs the call, sets the status,
         * and always attaches the app and server events and completes the transaction in finally,
         * on success and on failure.
         */
        private Object invokeWithCatTransaction(Method method, Object[] args) throws Throwable {
            String loggerName = resolveLoggerName(method, args);
            Transaction transaction = Cat.newTransaction("PigeonCall", loggerName);

            try {

                // The attachments are read from a fresh CatContext right before the call, so they
                // are in RpcContext when the Feign request runs.
                CatContext context = new CatContext();
                setAttachment(context);
                Object result = invokeMethodInner(method, original, args);
                // In CAT, status "0" means success.
                transaction.setStatus("0");
                return result;

            } catch (Throwable e) {

                // invokeMethodInner has already unwrapped a BizException from
                // HystrixBadRequestException, so a business error arrives here as BizException and
                // is logged as a successful transaction with an event instead of an error.
                if (!(e instanceof BizException)) {

                    Cat.logError(e);
                    transaction.setStatus(e);

                } else {

                    // The event name carries the exception message and code, e.g.
                    // "BizException(message:not found,code:404)(this exception will not trigger
                    // hystrix)".
                    Event bizExceptionEvent = Cat
                            .newEvent("BizException",
                                    String.format("BizException(message:%s,code:%s)"
                                                    + "(this exception will not trigger hystrix)",
                                            e.getMessage(), ((BizException) e).getCode()));
                    completeEvent(bizExceptionEvent);
                    transaction.addChild(bizExceptionEvent);
                    transaction.setStatus("0");
                }

                throw e;

            } finally {

                // Added in finally so both outcomes record the calling application and target
                // server.
                Event crossAppEvent = Cat.newEvent("PigeonCall.app", springApplicationName);
                Event crossServerEvent = Cat.newEvent("PigeonCall.server", serverName);
                completeEvent(crossAppEvent);
                completeEvent(crossServerEvent);
                transaction.addChild(crossAppEvent);
                transaction.addChild(crossServerEvent);

                CatUtils.completeTransaction(transaction);

            }
        }

        /**
         * Marks a manually built event as successful and complete so it can be attached to the
         * transaction; the cast assumes Cat returns an AbstractMessage.
         */
        private void completeEvent(Event event) {
            AbstractMessage message = (AbstractMessage) event;
            message.setStatus("0");
            message.setCompleted(true);
        }

        private String resolveLoggerName(Method method, Object[] args) {

            StringBuilder loggerName = new StringBuilder(method.getDeclaringClass().getSimpleName())
                    .append(".").append(method.getName());

            if (method.isAnnotationPresent(CatWithArgs.class)) {

                CatWithArgs catWithArgs = method.getAnnotation(CatWithArgs.class);
                int[] argIndexes = catWithArgs.argIndexes();

                // With no indexes or no arguments the name stays "Interface.method".
                if (argIndexes == null || argIndexes.length == 0 || args == null || args.length == 0) {
                    return loggerName.toString();
                }

                StringBuilder sb = new StringBuilder();
                for (int argIdx : argIndexes) {

                    // Negative or out-of-range indexes are skipped; a null argument adds an empty
                    // entry, e.g. "(,x)".
                    if (argIdx >= 0 && args.length > argIdx) {
                        Object obj = args[argIdx];
                        sb.append(obj == null ? "" : obj.toString()).append(",");
                    }

                }

                // Drops the trailing comma and adds parentheses only when at least one argument
                // was used; otherwise nothing is appended.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    sb.insert(0, "(");
                    sb.append(")");
                }

                loggerName.append(sb);

            }

            return loggerName.toString();
        }

        /**
         * Copies the three CAT message ids from the context into RpcContext attachments and adds
         * the application name as the "X-Rpc-Client" attachment.
         */
        private void setAttachment(CatContext context) {
            RpcContext.getContext().setAttachment("_catRootMessageId", context.getProperty("_catRootMessageId"));
            RpcContext.getContext().setAttachment("_catChildMessageId", context.getProperty("_catChildMessageId"));
            RpcContext.getContext().setAttachment("_catParentMessageId", context.getProperty("_catParentMessageId"));
            RpcContext.getContext().setAttachment("X-Rpc-Client", springApplicationName);
        }
    }

    /**
     * Must be called before getObject, since the handlers copy the value when they are
     * constructed.
     */
    public void setSpringApplicationName(String springApplicationName) {
        this.springApplicationName = springApplicationName;
    }
}
