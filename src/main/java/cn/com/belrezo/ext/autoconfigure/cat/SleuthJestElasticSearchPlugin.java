/*
 * Records JestClient.execute as a Brave client span named Jest:/execute, but only when a current
 * non-noop span exists. The new span is a child of the current one and is in scope during the
 * call. Errors go to the ErrorParser and are rethrown, and the span is always finished.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;

import zipkin2.Endpoint;

/**
 * 在已有的采样 span 下，把 JestClient.execute 记为一个 client span，名称为 "Jest:/execute"
 */
@Aspect
public class SleuthJestElasticSearchPlugin {

    private static final String space = "Jest";

    @Autowired
    private Tracer tracer;

    @Autowired
    private ErrorParser errorParser;

    @Around("execution(* io.searchbox.client.JestClient.execute(..))")
    public Object jestJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        Span curSpan = tracer.currentSpan();
        if (curSpan == null || curSpan.isNoop()) {
            return joinPoint.proceed();
        }
        String methodName = joinPoint.getSignature().getName();
        Span span = tracer.nextSpan().name(space + ":/" + methodName)
                .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName(space).build()).start();
        try (Tracer.SpanInScope ignored = tracer.withSpanInScope(span)) {
            span.tag("lc", "jest");
            // The first argument is the action, and its simple class name is tagged (e.g. Search)
            // so that spans for different actions can be told apart. A null or missing argument
            // leaves the tag out.
            if (joinPoint.getArgs().length > 0 && joinPoint.getArgs()[0] != null) {
                span.tag("jest.action", joinPoint.getArgs()[0].getClass().getSimpleName());
            }
            return joinPoint.proceed();
        } catch (Throwable e) {
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }
}
