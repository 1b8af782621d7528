package cn.com.belrezo.ext.autoconfigure.data.mongodb.monitoring;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;

import zipkin2.Endpoint;

/**
 * 在已有的采样 span 下，把 MongoOperations 的每次调用记为一个 client span，名称如 "Mongodb:/find"
 */
@Aspect
public class SleuthMongodbPlugin {

    private static final String space = "Mongodb";

    @Autowired
    private Tracer tracer;

    @Autowired
    private ErrorParser errorParser;

    @Around("execution(* org.springframework.data.mongodb.core.MongoOperations.*(..))")
    public Object mongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        Span curSpan = tracer.currentSpan();
        // Calls outside a trace, or inside an unsampled one, run untraced, so a lone Mongo call
        // never starts a new trace.
        if (curSpan == null || curSpan.isNoop()) {
            return joinPoint.proceed();
        }
        String methodName = joinPoint.getSignature().getName();
        Span span = tracer.nextSpan().name(space + ":/" + methodName)
                .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName(space).build()).start();
        // The span is in scope during the call, so spans opened inside it become its children.
        // finish runs on success and on failure.
        try (Tracer.SpanInScope ignored = tracer.withSpanInScope(span)) {
            span.tag("lc", "springDataMongodb");
            return joinPoint.proceed();
        } catch (Throwable e) {
            // The error is recorded on the span and the same throwable is rethrown.
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }
}
