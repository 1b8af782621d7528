/*
 * Dubbo filter, active on both provider and consumer sides, that wraps each call in a Brave span.
 * The Tracer, Tracing and ErrorParser beans are fetched lazily from the main application context
 * and cached in static volatile fields; until a tracer is available, calls pass through untraced.
 * On the consumer side a CLIENT span is started and its context is injected into the RpcContext
 * attachments through DubboRequestTextMap. On the provider side the context is extracted from
 * those attachments and a SERVER span is joined or started. Errors from results or thrown
 * exceptions are recorded on the span before it ends or is flushed.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.sleuth;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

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

  private static volatile Tracer tracer;

  // Lookup without locking: two threads may both fetch the bean, and null is returned until the
  // application context is set.
  private static Tracer getTracer() {
    if (tracer == null && MainApplicationContextHolder.getApplicationContext() != null) {
      tracer = MainApplicationContextHolder.getApplicationContext().getBean(Tracer.class);
    }
    return tracer;
  }

  private static volatile Tracing tracing;

  private static Tracing getTracing() {
    if (tracing == null && MainApplicationContextHolder.getApplicationContext() != null) {
      tracing = MainApplicationContextHolder.getApplicationContext().getBean(Tracing.class);
    }
    return tracing;
  }


  private static volatile ErrorParser errorParser;

  private static ErrorParser getErrorParser() {
    if (errorParser == null && MainApplicationContextHolder.getApplicationContext() != null) {
      errorParser = MainApplicationContextHolder.getApplicationContext().getBean(ErrorParser.class);
    }
    return errorParser;
  }

  private static volatile TraceContext.Injector<DubboRequestTextMap> injector;

  private static TraceContext.Injector<DubboRequestTextMap> getInjector() {
    // Built once from the Tracing propagation; the lambda writes each propagation field through
    // put, which stores it as an RpcContext attachment.
    if (injector == null && getTracing() != null) {
      injector = getTracing().propagation().injector((DubboRequestTextMap carrier, String key, String value) -> carrier
          .put(key, value));
    }
    return injector;
  }

  private static volatile TraceContext.Extractor<DubboRequestTextMap> extractor;

  private static TraceContext.Extractor<DubboRequestTextMap> getExtractor() {
    if (extractor == null && getTracing() != null) {
      extractor = getTracing().propagation().extractor((DubboRequestTextMap carrier, String key) -> carrier.get(key));
    }
    return extractor;
  }

  @Override
  public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
    if (getTracer() == null) {
      return invoker.invoke(invocation);
    }
    RpcContext rpcContext = RpcContext.getContext();
    URL url = invoker.getUrl();
    // The side parameter picks the branch; any value other than "consumer", including null, takes
    // the provider path.
    String sideKey = url.getParameter("side");
    // For an interface named OrderService and method find, the span name is
    // "dubbo:/OrderService/find".
    String spanName = "dubbo:/" + invoker.getInterface().getSimpleName() + "/" + invocation
        .getMethodName();
    if ("consumer".equals(sideKey)) {
      Span span = getTracer().nextSpan().name(spanName).kind(Span.Kind.CLIENT).start();
      boolean deferFinish = false;
      // The tracer field is set here because getTracer returned non-null just above.
      try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
        // Injection must happen before invoke so the trace fields travel with the request
        // attachments.
        getInjector().inject(span.context(), new DubboRequestTextMap(RpcContext.getContext()));

        // Noop spans, such as unsampled ones, skip the tag work.
        if (!span.isNoop()) {
          span.tag("lc", "dubbo");
          span.tag("peer.host", RpcContext.getContext().getRemoteHost() + ":" + RpcContext.getContext()
              .getRemotePort());
          span.tag("dubbo.invokeMethod", invoker.getInterface().getSimpleName() + "." + invocation.getMethodName());
          span.tag("client.thread", Thread.currentThread().getName());
        }

        Result result = invoker.invoke(invocation);
        if (result.hasException()) {
          getErrorParser().error(result.getException(), span);
        }
        // For an async consumer call the span ends when the future completes, not when invoke
        // returns.
        Future<Object> future = rpcContext.getFuture();
        // Only a FutureAdapter defers finishing. Its callback records any failure through onError
        // and then finishes the span, so the finally block must not finish it a second time.
        if (future instanceof FutureAdapter) {
          deferFinish = true;
          ((FutureAdapter<Object>) future).whenComplete((v, t) -> {
            if (t != null) {
              onError(t, span);
            }
            span.finish();
          });
        }
        return result;
      } catch (Exception e) {
        // Exceptions thrown by invoke are parsed onto the span and rethrown; the finally block
        // still finishes the span unless finishing was deferred.
        getErrorParser().error(e, span);
        throw e;
      } finally {
        if (!deferFinish) {
          span.finish();
        }
      }
    } else {

      TraceContextOrSamplingFlags extracted =
          getExtractor().extract(new DubboRequestTextMap(RpcContext.getContext()));
      // With a propagated context, the server joins the client's span; otherwise a new span is
      // started from whatever sampling flags were extracted.
      Span span =
          extracted.context() != null ? getTracer().joinSpan(extracted.context()) : getTracer().nextSpan(extracted);
      span.name(spanName).kind(Span.Kind.SERVER).start();

      // This flag tells the finally block whether to finish the span or flush it.
      boolean isOneway = false;
      try (Tracer.SpanInScope ws = getTracer().withSpanInScope(span)) {
        if (!span.isNoop()) {
          span.tag("lc", "dubbo");
          span.tag("server.thread", Thread.currentThread().getName());
        }

        Result result = invoker.invoke(invocation);
        if (result.hasException()) {
          onError(result.getException(), span);
        }
        // Set only after invoke returns normally; on an exception it stays false and the span is
        // finished.
        isOneway = RpcUtils.isOneway(invoker.getUrl(), invocation);
        return result;
      } catch (Exception e) {
        getErrorParser().error(e, span);
        throw e;
      } finally {
        if (isOneway) {
          // A oneway call sends no response, so the span is flushed without recording a finish.
          span.flush();
        } else {
          span.finish();
        }
      }
    }
  }

  // Marks the span with the error and, for an RpcException, adds its numeric code as text, so code
  // 2 becomes the tag value "2".
  static void onError(Throwable error, Span span) {
    span.error(error);
    if (error instanceof RpcException) {
      span.tag("dubbo.error_code", Integer.toString(((RpcException) error).getCode()));
    }
  }

  // Adapts the RpcContext attachments to the get and put calls used by the Brave injector and
  // extractor.
  static class DubboRequestTextMap {

    private final RpcContext delegate;

    DubboRequestTextMap(RpcContext delegate) {
      this.delegate = delegate;
    }

    public String get(String key) {
      // Attachment values are cast to String when read.
      return (String) this.delegate.getAttachments().get(key);
    }

    public void put(String key, String value) {
      // Null, empty or whitespace-only values are dropped instead of being set as attachments.
      if (!StringUtils.hasText(value)) {
        return;
      }
      this.delegate.setAttachment(key, value);
    }
  }

}
