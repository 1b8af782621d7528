/*
 * Dubbo filter, active on both provider and consumer sides, that records a Brave span for each RPC
 * and carries the trace context in RpcContext attachments. Brave objects are looked up lazily from
 * the main application context and cached in static volatile fields. Until a Tracer bean is
 * available, calls pass through untraced. The consumer side opens a CLIENT span and injects its
 * context into the request. The provider side extracts that context and opens a SERVER span.
 * DubboRequestTextMap adapts the attachments to the injector and extractor, and onError tags
 * failures.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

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

@Activate(group = {"provider", "consumer"}, order = 1)
public class SleuthDubboFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(SleuthDubboFilter.class);

    // Computed once at class initialisation by trying to load brave.Tracer; invoke skips all
    // tracing when it is false.
    private static final boolean HAS_TRACER_CLASS;

    static {
        boolean hasClass = true;
        try {
            Class.forName("brave.Tracer");
        } catch (ClassNotFoundException ex) {
            hasClass = false;
        }
        HAS_TRACER_CLASS = hasClass;
    }

    // Volatile so that a value cached by one thread is visible to all others. Concurrent first
    // calls may each do the lookup, and the last write wins.
    private static volatile Tracer tracer;
    private static volatile Tracing tracing;
    private static volatile ErrorParser errorParser;
    private static volatile TraceContext.Injector<DubboRequestTextMap> injector;
    private static volatile TraceContext.Extractor<DubboRequestTextMap> extractor;

    // Returns null until the main application context holds the bean; once a value is cached it is
    // not looked up again.
    private static Tracer getTracer() {
        if (tracer == null && MainApplicationContextHolder.getApplicationContext() != null) {
            tracer = MainApplicationContextHolder.getApplicationContext().getBeanProvider(Tracer.class).getIfAvailable();
        }
        return tracer;
    }

    private static Tracing getTracing() {
        if (tracing == null && MainApplicationContextHolder.getApplicationContext() != null) {
            tracing = MainApplicationContextHolder.getApplicationContext().getBeanProvider(Tracing.class).getIfAvailable();
        }
        return tracing;
    }

    private static ErrorParser getErrorParser() {
        if (errorParser == null && MainApplicationContextHolder.getApplicationContext() != null) {
            errorParser = MainApplicationContextHolder.getApplicationContext().getBeanProvider(ErrorParser.class).getIfAvailable();
        }
        return errorParser;
    }

    private static TraceContext.Injector<DubboRequestTextMap> getInjector() {
        // The injector needs Tracing. While no Tracing bean is found it stays null and is retried
        // on the next call.
        if (injector == null && getTracing() != null) {
            // The setter lambda writes each propagation key and value into the carrier, and so
            // into the RpcContext attachments.
            injector = getTracing().propagation()
                    .injector((dubboRequestTextMap, key, value) -> dubboRequestTextMap.put(key, value));
        }
        return injector;
    }

    private static TraceContext.Extractor<DubboRequestTextMap> getExtractor() {
        if (extractor == null && getTracing() != null) {
            extractor = getTracing().propagation()
                    .extractor((dubboRequestTextMap, key) -> dubboRequestTextMap.get(key));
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
        // Any value other than "consumer", including a missing parameter, takes the provider
        // branch.
        String sideKey = url.getParameter("side");
        // For example, interface DemoService with method sayHello gives
        // "dubbo:/DemoService/sayHello".
        String spanName = "dubbo:/" + invoker.getInterface().getSimpleName() + '/' + invocation.getMethodName();
        if ("consumer".equals(sideKey)) {
            // nextSpan becomes a child of the current span when one exists; otherwise it starts a
            // new trace.
            Span span = getTracer().nextSpan().name(spanName).kind(Span.Kind.CLIENT).start();
            // Set to true once finishing has been handed to the future callback, so finally does
            // not finish the span a second time.
            boolean deferFinish = false;
            try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
                // inject trace
                DubboRequestTextMap carrier = new DubboRequestTextMap(RpcContext.getContext());
                // Injection must happen before invoker.invoke so that the attachments travel with
                // the outgoing request.
                getInjector().inject(span.context(), carrier);

                if (!span.isNoop()) {
                    span.tag("lc", "dubbo");
                    span.tag("peer.host",
                            RpcContext.getContext().getRemoteHost() + ":" + RpcContext.getContext().getRemotePort());
                    span.tag("dubbo.invokeMethod",
                            invoker.getInterface().getSimpleName() + "." + invocation.getMethodName());
                    span.tag("client.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
                    span.tag("client.thread", Thread.currentThread().getName());
                }
                Result result = invoker.invoke(invocation);
                // Failures returned inside the Result, rather than thrown, are still recorded on
                // the span.
                if (result.hasException()) {
                    getErrorParser().error(result.getException(), span);
                }
                // For an async reply the span is finished when the future completes.
                Future<Object> future = rpcContext.getFuture();
                // When the future is a FutureAdapter, the callback finishes the span on completion
                // and records any throwable through onError. Otherwise finally finishes the span
                // as soon as invoke returns.
                if (future instanceof FutureAdapter) {
                    deferFinish = true;
                    ((FutureAdapter<Object>) future).whenComplete((value, throwable) -> {
                        if (throwable != null) {
                            onError(throwable, span);
                        }
                        span.finish();
                    });
                }
                return result;
            } catch (Exception e) {
                // deferFinish is set only after invoke returns, so a thrown exception always lets
                // finally finish the span.
                getErrorParser().error(e, span);
                throw e;
            } finally {
                if (!deferFinish) {
                    span.finish();
                }
            }
        } else {
            // Reads the attachments that the consumer side injected into the incoming request.
            TraceContextOrSamplingFlags extracted = getExtractor().extract(new DubboRequestTextMap(RpcContext.getContext()));
            // With a full extracted context, joinSpan continues the caller's trace. Without one,
            // nextSpan starts from the extracted sampling flags alone.
            Span span = ((extracted.context() != null) ? getTracer().joinSpan(extracted.context()) : getTracer().nextSpan(extracted)).name(spanName).kind(Span.Kind.SERVER).start();
            boolean isOneway = false;
            try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
                if (!span.isNoop()) {
                    span.tag("lc", "dubbo");
                    span.tag("server.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
                    span.tag("server.thread", Thread.currentThread().getName());
                }
                Result result = invoker.invoke(invocation);
                if (result.hasException()) {
                    onError(result.getException(), span);
                }
                // Checked only after a successful invoke; if invoke throws, the flag stays false
                // and the span is finished.
                isOneway = RpcUtils.isOneway(invoker.getUrl(), invocation);
                return result;
            } catch (Exception e) {
                getErrorParser().error(e, span);
                throw e;
            } finally {
                // Exactly one of flush or finish ends the span.
                if (isOneway) {
                    // flush reports the span without recording a finish timestamp.
                    span.flush();
                } else {
                    span.finish();
                }
            }
        }
    }

    // Records the throwable on the span, and for an RpcException also adds its numeric code as the
    // "dubbo.error_code" tag.
    static void onError(Throwable error, Span span) {
        span.error(error);
        if (error instanceof RpcException) {
            span.tag("dubbo.error_code", Integer.toString(((RpcException) error).getCode()));
        }
    }

    static class DubboRequestTextMap {
        private final RpcContext delegate;

        DubboRequestTextMap(RpcContext delegate) {
            this.delegate = delegate;
        }

        public String get(String key) {
            // Attachment values are cast to String; a missing key yields null, which the extractor
            // treats as absent.
            return (String) delegate.getAttachments().get(key);
        }

        public void put(String key, String value) {
            // Null or blank values are dropped, so no empty attachment is sent.
            if (!StringUtils.hasText(value)) {
                return;
            }
            delegate.setAttachment(key, value);
        }
    }
}
