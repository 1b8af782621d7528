/*
 * Records Brave spans around Dubbo calls and carries trace context through RpcContext attachments.
 * The tracer, tracing, error parser, injector and extractor are looked up lazily from the main
 * application context and cached in static volatile fields that every filter instance shares. On
 * the consumer side, a CLIENT span is started and injected into the outgoing attachments. It is
 * finished when invoke returns or, for an async call, when the future completes. On any other
 * side, the incoming context is extracted, a SERVER span is joined or started, and that span is
 * finished or flushed afterwards. When the Sleuth Tracer class is absent, or no application
 * context is held yet, calls pass through with no span.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.sleuth;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;

import java.util.concurrent.Future;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.protocol.dubbo.FutureAdapter;
import org.apache.dubbo.rpc.support.RpcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Dubbo调用链追踪过滤器
 */
@Activate(group = {"provider", "consumer"}, order = 1)
public class SleuthDubboFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(SleuthDubboFilter.class);
    // Set once when the class loads, and true only if Class.forName finds the Sleuth Tracer class.
    private static final boolean HAS_TRACER_CLASS;

    private volatile static Tracer tracer;
    private volatile static Tracing tracing;
    private volatile static ErrorParser errorParser;
    private volatile static TraceContext.Injector<DubboRequestTextMap> injector;
    private volatile static TraceContext.Extractor<DubboRequestTextMap> extractor;

    static {
        boolean hasTracerClass = true;

        try {
            Class.forName("org.springframework.cloud.sleuth.Tracer");
        } catch (final ClassNotFoundException e) {
            hasTracerClass = false;
        }
        HAS_TRACER_CLASS = hasTracerClass;
    }

    // Returns null while no application context is held. Once the bean is found it is cached and
    // never looked up again.
    private static Tracer getTracer() {
        if (tracer == null && MainApplicationContextHolder.getApplicationContext() != null) {
            tracer = MainApplicationContextHolder.getApplicationContext().getBean(Tracer.class);
        }
        return tracer;
    }

    private static Tracing getTracing() {
        if (tracing == null && MainApplicationContextHolder.getApplicationContext() != null) {
            tracing = MainApplicationContextHolder.getApplicationContext().getBean(Tracing.class);
        }
        return tracing;
    }

    private static ErrorParser getErrorParser() {
        if (errorParser == null && MainApplicationContextHolder.getApplicationContext() != null) {
            errorParser = MainApplicationContextHolder.getApplicationContext().getBean(ErrorParser.class);
        }
        return errorParser;
    }

    // The setter passes through DubboRequestTextMap.put, which drops values that are blank.
    private static TraceContext.Injector<DubboRequestTextMap> getInjector() {
        if (injector == null && getTracing() != null) {
            injector = getTracing().propagation().injector((carrier, key, value) -> {
                carrier.put(key, value);
            });
        }
        return injector;
    }

    // The getter reads the attachment map directly, so a missing key yields null.
    private static TraceContext.Extractor<DubboRequestTextMap> getExtractor() {
        if (extractor == null && getTracing() != null) {
            extractor = getTracing().propagation().extractor((carrier, key) -> {
                return carrier.get(key);
            });
        }
        return extractor;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (!HAS_TRACER_CLASS) {
            return invoker.invoke(invocation);
        }
        if (getTracer() == null) {
            return invoker.invoke(invocation);
        }
        RpcContext rpcContext = RpcContext.getContext();
        URL url = invoker.getUrl();
        String sideKey = url.getParameter("side");
        // For example, the interface com.x.OrderService with the method query gives
        // "dubbo:/OrderService/query".
        String spanName = "dubbo:/" + invoker.getInterface().getSimpleName() + "/" + invocation.getMethodName();
        if (org.apache.dubbo.common.constants.CommonConstants.CONSUMER.equals(sideKey)) {
            Span span = getTracer().nextSpan().name(spanName).kind(Span.Kind.CLIENT).start();
            // This records whether the future callback has taken over finishing the span, so that
            // finally does not finish it a second time.
            boolean deferFinish = false;
            try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
                //将当前的调用信息传递给下游服务
                getInjector().inject(span.context(), new DubboRequestTextMap(RpcContext.getContext()));
                // Tags are only added to spans that record data; noop spans skip this work.
                if (!span.isNoop()) {
                    span.tag("lc", "dubbo");
                    span.tag("peer.host", RpcContext.getContext().getRemoteHost() + ":" + RpcContext.getContext().getRemotePort());
                    span.tag("dubbo.invokeMethod", invoker.getInterface().getSimpleName() + "." + invocation.getMethodName());
                    span.tag("client.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
                    span.tag("client.thread", Thread.currentThread().getName());
                }
                //执行后续方法
                Result result = invoker.invoke(invocation);

                if (result.hasException()) {
                    // An exception carried inside the result is recorded on the span, but the
                    // result is still returned rather than thrown.
                    getErrorParser().error(result.getException(), span);
                }
                Future<Object> future = rpcContext.getFuture();
                // For an async consumer call the span must end when the future completes, not when
                // invoke returns, otherwise its duration would miss the response.
                if (future instanceof FutureAdapter) {
                    deferFinish = true;
                    ((FutureAdapter<?>) future).whenComplete((v, t) -> {
                        // A failure of the async call is recorded on the span before it is
                        // finished, just as a synchronous exception would be.
                        if (t != null) {
                            getErrorParser().error(t, span);
                        }
                        span.finish();
                    });
                }
                return result;
            } catch (Exception e) {
                //记录这次请求内部出现的异常
                getErrorParser().error(e, span);
                // Rethrown after recording. The finally block then finishes the span, because
                // deferFinish is still false on this path.
                throw e;
            } finally {
                //结束本阶段追踪的Span
                if (!deferFinish) {
                    span.finish();
                }
            }
        }

        //获取上游系统向下传递的信息
        TraceContextOrSamplingFlags extracted = getExtractor().extract(new DubboRequestTextMap(RpcContext.getContext()));
        //start span
        Span span = (extracted.context() != null
                ? getTracer().joinSpan(extracted.context())
                : getTracer().nextSpan(extracted))
                .name(spanName).kind(Span.Kind.SERVER).start();

        // This stays false if invoke throws, so the error path finishes the span rather than
        // flushing it.
        boolean isOneway = false;
        //provider逻辑，让dubbo的异步任务也纳入调用链追踪
        try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
            if (!span.isNoop()) {
                span.tag("lc", "dubbo");
                span.tag("server.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
                span.tag("server.thread", Thread.currentThread().getName());
            }
            //执行后续方法
            Result result = invoker.invoke(invocation);
            if (result.hasException()) {
                // onError records the error and, for an RpcException, also tags its code.
                onError(result.getException(), span);
            }
            isOneway = RpcUtils.isOneway(invoker.getUrl(), invocation);
            return result;
        } catch (Exception e) {
            getErrorParser().error(e, span);
            throw e;
        } finally {
            // One-way calls have no response, so the span is flushed without a finish timestamp.
            if (isOneway) {
                span.flush();
            } else {
                span.finish();
            }
        }
    }

    // For example, an RpcException with code 2 is recorded and tagged "dubbo.error_code" with the
    // value "2".
    static void onError(Throwable error, Span span) {
        span.error(error);
        if (error instanceof RpcException) {
            span.tag("dubbo.error_code", Integer.toString(((RpcException) error).getCode()));
        }
    }

    // Acts as the carrier that Brave's injector and extractor use, reading and writing the
    // attachments of the wrapped RpcContext.
    static class DubboRequestTextMap {
        private final RpcContext delegate;

        DubboRequestTextMap(RpcContext delegate) {
            this.delegate = delegate;
        }

        public String get(String key) {
            return delegate.getAttachments().get(key);
        }

        public void put(String key, String value) {
            // Null, empty or whitespace-only values are skipped, so no blank attachment is sent
            // downstream.
            if (!StringUtils.hasText(value)) {
                return;
            }
            delegate.setAttachment(key, value);
        }
    }

}
