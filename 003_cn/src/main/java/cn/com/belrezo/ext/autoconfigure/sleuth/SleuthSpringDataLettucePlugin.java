/*
 * Traces Redis calls made through Spring Data's Lettuce connection factory, but only while a
 * sampled span is current. It does this by wrapping each connection that getConnection returns in
 * a proxy. The connection proxy sends most calls to interceptorRedisMethods, which opens a client
 * span around the synchronous call. The native Lettuce connection is proxied again, so
 * asynchronous commands that return RedisFuture get a span that is closed when the future
 * completes. Every span is named "redis:/" plus the method name, uses remote service "redis" and
 * carries lc=springDataLettuce. The injected tracer, tracing and errorParser are shared by the
 * aspect and both inner interceptors.
 */
package cn.com.belrezo.ext.autoconfigure.sleuth;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;
import brave.Tracing;

import io.lettuce.core.RedisFuture;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;

import java.util.function.BiConsumer;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.connection.RedisConnection;

@Aspect
@Order(-1)
public class SleuthSpringDataLettucePlugin {
    private static final Logger logger = LoggerFactory.getLogger(SleuthSpringDataLettucePlugin.class);
    @Autowired
    private Tracer tracer;
    @Autowired
    private Tracing tracing;
    @Autowired
    private ErrorParser errorParser;
    /**
     * Class of the most recent connection proxy, kept only to log when a later proxy has a
     * different class; volatile so concurrent getConnection calls see the latest value.
     */
    private volatile Class<?> lastRedisConnectionProxyClass;

    @Around("execution(* org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory.getConnection(..))")
    public Object springDataLettuceJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // Connections obtained with no current span, or a noop one, are returned unwrapped, so
        // none of their later commands are traced even if a trace starts afterwards.
        Span curSpan = tracer.currentSpan();
        if (curSpan == null || curSpan.isNoop()) { // 没有开启Trace链路，无需记录client的请求respTime
            return joinPoint.proceed();
        }

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        // Any other method name falls through to the else branch and proceeds untouched.
        if ("getConnection".equals(methodName)) {
            try {
                RedisConnection connection = (RedisConnection) joinPoint.proceed();
                // Each call builds a fresh ProxyFactory, so every connection gets its own proxy,
                // and every method on it passes through RedisConnectionMethodInterceptor before
                // reaching the real connection.
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice((new RedisConnectionMethodInterceptor()));
                RedisConnection newConnection = (RedisConnection) factory.getProxy();
                // A proxy class that differs from the previous one is only logged, with both class
                // loaders and classes; the new proxy is still returned and becomes the reference
                // for the next call.
                if (lastRedisConnectionProxyClass != null && lastRedisConnectionProxyClass != newConnection
                    .getClass()) {
                    logger.error(
                        "JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
                        this.getClass().getClassLoader(), newConnection.getClass().getClassLoader(),
                        lastRedisConnectionProxyClass, newConnection.getClass());
                }
                lastRedisConnectionProxyClass = newConnection.getClass();
                return newConnection;
            } catch (Throwable throwable) {
                // A failed getConnection is recorded as a span started and finished right here,
                // after the failure, so it marks the error but does not time the attempt; the
                // original throwable is rethrown unchanged.
                Span span = tracer.nextSpan().name("redis:/" + methodName)
                    .kind(Span.Kind.CLIENT)
                    .remoteServiceName("redis")
                    .start();
                if (!span.isNoop()) {
                    span.tag("redis.op", methodName);
                    span.tag("lc", "springDataLettuce");
                    errorParser.error(throwable, span);
                }
                span.finish();
                throw throwable;
            }
        } else {
            return joinPoint.proceed();
        }
    }

    /**
     * Sorts calls on the proxied connection. Pipeline and lifecycle methods, and accessors whose
     * names end in Commands, pass straight through. getNativeConnection may wrap the native
     * client, and everything else is traced as one Redis command.
     */
    private class RedisConnectionMethodInterceptor implements MethodInterceptor {
        RedisConnectionMethodInterceptor() {}

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            if (methodName.equals("isPipelined")
                || methodName.equals("openPipeline")
                || methodName.equals("isQueueing")
                || methodName.equals("isClosed")
                || methodName.equals("close")
                || methodName.equals("closePipeline")
                || methodName.endsWith("Commands")) {
                return invocation.proceed();
            } else if (methodName.equals("getNativeConnection")) {
                Object nativeConnection = invocation.proceed();
                Object newNativeConnection = nativeConnection;
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(nativeConnection);
                // Only a native connection implementing RedisClusterAsyncCommands is wrapped; any
                // other native object is returned as it is and its calls are not traced.
                if (nativeConnection instanceof RedisClusterAsyncCommands) {
                    // 针对lettuce的异步方法的拦截
                    factory.addAdvice(new LettuceAsyncMethodInterceptor());
                    newNativeConnection = factory.getProxy();
                }
                return newNativeConnection;
            } else {
                return interceptorRedisMethods(invocation);
            }
        }
    }

    /**
     * 拦截返回RedisFuture的lettuce异步方法，在执行完成时记录span
     */
    private class LettuceAsyncMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // The return type is compared exactly with RedisFuture, so methods declared to return
            // any other type, subtypes included, proceed without a span.
            if (!invocation.getMethod().getReturnType().equals(RedisFuture.class)) {
                return invocation.proceed();
            }
            final String methodName = invocation.getMethod().getName();
            Span curSpan = tracer.currentSpan();
            if (curSpan == null || curSpan.isNoop()) {
                // 没有开启Trace链路，无需记录client的请求respTime
                return invocation.proceed();
            }
            // Read before the command is issued and in microseconds, the unit Span.start(long)
            // takes, so the span created later in the callback is backdated to the moment of the
            // call.
            long startTimeMillis = tracing.clock(curSpan.context()).currentTimeMicroseconds();
            RedisFuture future = (RedisFuture) invocation.proceed();
            // The span is built inside the completion callback, which may run on another thread.
            // Putting curSpan back in scope first makes nextSpan a child of the caller's span
            // rather than of whatever is current on that thread.
            future.whenComplete((BiConsumer<Object, Throwable>) (s, throwable) -> {
                try (Tracer.SpanInScope ws = tracer.withSpanInScope(curSpan)) {

                    Span span = tracer
                        .nextSpan()
                        .name("redis:/" + methodName)
                        .kind(Span.Kind.CLIENT)
                        .remoteServiceName("redis")
                        .start(startTimeMillis);
                    if (!span.isNoop()) {
                        span.tag("redis.op", methodName);
                        span.tag("lc", "springDataLettuce");
                        // Only a single-argument get records the key. A byte[] key is decoded with
                        // the platform default charset, so the bytes of user:1 give
                        // redis.key=user:1; any other object uses toString.
                        if ("get".equals(methodName) && invocation.getArguments() != null && invocation.getArguments().length == 1 && invocation.getArguments()[0] != null) {
                            //针对get的方式存储key,方便定位来源点
                            Object obj = invocation.getArguments()[0];
                            if (obj instanceof byte[]) {
                                span.tag("redis.key", new String((byte[]) obj));
                            } else {
                                span.tag("redis.key", obj.toString());
                            }
                        }

                        if (throwable != null) {
                            errorParser.error(throwable, span);
                        }
                    }
                    // finish stamps the completion time, so the duration runs from issue to
                    // completion of the asynchronous command, whether it succeeded or failed.
                    span.finish();
                }
            });
            // The original future is returned, so callers see the same result and exception that
            // the span records.
            return future;
        }
    }


    /**
     * Wraps one synchronous call in a client span. nextSpan joins the trace in scope on the
     * calling thread or, if none is in scope, starts a new trace.
     */
    private Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        // Object identity methods are skipped so that logging the proxy or putting it in
        // collections creates no spans.
        if (methodName.equals("toString")
            || methodName.equals("hashCode")
            || methodName.equals("equals")) {
            return invocation.proceed();
        }

        Span span = tracer.nextSpan().name("redis:/" + methodName)
            .kind(Span.Kind.CLIENT)
            .remoteServiceName("redis")
            .start();
        // The span stays in scope during the call, so spans opened by nested traced code become
        // its children.
        try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
            if (!span.isNoop()) {
                span.tag("redis.op", methodName);
                span.tag("lc", "springDataLettuce");
                if ("get".equals(methodName) && invocation.getArguments() != null && invocation.getArguments().length == 1 && invocation.getArguments()[0] != null) {
                    //针对get的方式存储key,方便定位来源点
                    Object obj = invocation.getArguments()[0];
                    if (obj instanceof byte[]) {
                        span.tag("redis.key", new String((byte[]) obj));
                    } else {
                        span.tag("redis.key", obj.toString());
                    }
                }
            }
            return invocation.proceed();
        } catch (Exception e) {
            // Only Exceptions are tagged as errors before being rethrown; the finally block
            // finishes the span on every path, Errors included.
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }

}
