/*
 * Traces Redis calls made through Spring Data Redis with Lettuce by proxying each connection that
 * LettuceConnectionFactory.getConnection returns, but only when a non-noop span is current at that
 * moment. Calls on the connection proxy become synchronous client spans through
 * interceptorRedisMethods. Pipeline, state, close and *Commands accessors are the exception and
 * pass through. If the native connection is a RedisClusterAsyncCommands it is proxied too. Its
 * RedisFuture-returning commands then get spans that are built and finished when the future
 * completes. A failed getConnection is recorded as an error span of its own.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;
import brave.Tracing;

import io.lettuce.core.RedisFuture;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;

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

import zipkin2.Endpoint;

/**
 * Order(-1) gives this aspect precedence over aspects with higher order values, so its advice
 * wraps theirs around getConnection.
 */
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
     * Class of the most recent connection proxy. It is volatile so each thread compares against
     * the latest write, and it is used only to log an error when two proxies end up with different
     * classes.
     */
    private volatile Class<?> lastRedisConnectionProxyClass;


    @Around("execution(* org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory.getConnection(..))")
    public Object springDataLettuceJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // A connection obtained with no current span, or a noop one, is returned unwrapped and
        // stays untraced for its whole life, even if it is later used inside a trace.
        Span curSpan = tracer.currentSpan();
        if(curSpan == null || curSpan.isNoop()){
            return joinPoint.proceed();
        }

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        if ("getConnection".equals(methodName)) {
            try {
                RedisConnection connection = (RedisConnection) joinPoint.proceed();
                //add interceptor
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice(new RedisConnectionMethodInterceptor());
                RedisConnection newConnection = (RedisConnection) factory.getProxy();
                // The first call only records the class. Each later call whose proxy class differs
                // from the previous one logs an error but still returns the new proxy.
                if (lastRedisConnectionProxyClass != null && lastRedisConnectionProxyClass != newConnection.getClass()) {
                    logger.error(
                            "JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
                            this.getClass().getClassLoader(), newConnection.getClass().getClassLoader(),
                            lastRedisConnectionProxyClass, newConnection.getClass());
                }
                lastRedisConnectionProxyClass = newConnection.getClass();
                return newConnection;
            } catch (Throwable e) {

                // Reached when getConnection itself, the cast or the wrapping fails. A span named
                // redis:/getConnection is started, given the error and finished at once, then the
                // same Throwable is rethrown.
                Span span = tracer.nextSpan().name("redis:/" + methodName)
                        .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName("redis").build()).start();

                span.tag("redis.op", methodName);
                span.tag("lc", "springDataLettuce");

                errorParser.error(e, span);
                span.finish();
                throw e;
            }
        }
        return joinPoint.proceed();
    }


    private class RedisConnectionMethodInterceptor implements MethodInterceptor {
        RedisConnectionMethodInterceptor() {

        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {

            String methodName = invocation.getMethod().getName();
            // These calls pass through without a span: pipeline and queueing state, close, and any
            // accessor whose name ends in Commands. The objects those accessors return are not
            // proxied, so calls on them are not traced here.
            if (methodName.equals("isPipelined")
                    || methodName.equals("openPipeline") || methodName.equals("isQueueing")
                    || methodName.equals("isClosed")
                    || methodName.equals("close") || methodName.equals("closePipeline")
                    || methodName.endsWith("Commands")) {
                return invocation.proceed();
            } else if (methodName.equals("getNativeConnection")) {
                Object nativeConnection = invocation.proceed();
                Object newNativeConnection = nativeConnection;
                // Only a native connection implementing RedisClusterAsyncCommands gets the async
                // interceptor. Any other type is returned as is, and its calls are not traced.
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(nativeConnection);
                if (nativeConnection instanceof RedisClusterAsyncCommands) {
                    factory.addAdvice(new LettuceAsyncMethodInterceptor());

                    newNativeConnection = factory.getProxy();
                }
                return newNativeConnection;
            } else {
                return interceptorRedisMethods(invocation);
            }
        }

    }

    private class LettuceAsyncMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // This is an exact match on the declared return type, so methods declared to return
            // anything else, including a subtype of RedisFuture, proceed untraced.
            if (!invocation.getMethod().getReturnType().equals(RedisFuture.class)) {
                return invocation.proceed();
            }
            final String methodName = invocation.getMethod().getName();

            Span curSpan = tracer.currentSpan();
            if(curSpan == null || curSpan.isNoop()){
                return invocation.proceed();
            }
            // The start time is taken before the command is sent, because the span itself is only
            // created once the future completes. The value is in microseconds from the tracing
            // clock, the unit start(long) takes.
            long startTimeMillis = tracing.clock(curSpan.context()).currentTimeMicroseconds();
            // If proceed throws synchronously, no span is recorded, since spans on this path are
            // only built inside the completion callback.
            final RedisFuture future = (RedisFuture) invocation.proceed();
            future.whenComplete((s, throwable) -> {

                // The callback may run on whichever thread completes the future. Putting curSpan
                // back in scope makes nextSpan a child of the caller's span rather than the start
                // of a new trace.
                try (Tracer.SpanInScope ws = tracer.withSpanInScope(curSpan)) {
                    Span span = tracer.nextSpan().name("redis:/" + methodName)
                            .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName("redis").build()).start(startTimeMillis);

                    span.tag("redis.op", methodName);
                    span.tag("lc", "springDataLettuce");

                    // Only a get with one non-null argument tags its key. A byte[] key becomes
                    // text with the platform default charset; any other key uses toString.
                    if ("get".equals(methodName) && invocation.getArguments() != null
                            && invocation.getArguments().length == 1 && invocation.getArguments()[0] != null) {
                        Object obj = invocation.getArguments()[0];
                        if (obj instanceof byte[]) {
                            span.tag("redis.key", new String((byte[]) obj));
                        } else {
                            span.tag("redis.key", obj.toString());
                        }
                    }

                    if (throwable != null) {
                        errorParser.error((Throwable) throwable, span);
                    }
                    span.finish();
                }
            });
            // The original future is returned, not a wrapped one, so callers see the same
            // completion. The callback finishes the span whether the command succeeds or fails.
            return future;
        }
    }

    private Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable {

        String methodName = invocation.getMethod().getName();
        // Serves the connection proxy for every method not passed through above. toString,
        // hashCode and equals are excluded so that logging or collections holding the proxy create
        // no spans.
        if(methodName.equals("toString") || methodName.equals("hashCode") || methodName.equals("equals"))
            return invocation.proceed();

        // There is no current-span check here. The connection was wrapped only because a span was
        // current in getConnection, and nextSpan parents the new span to whatever span is current
        // at call time.
        Span span = tracer.nextSpan().name("redis:/" + methodName)
                .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName("redis").build()).start();

        try {

            span.tag("redis.op", methodName);
            span.tag("lc", "springDataLettuce");

            if ("get".equals(methodName) && invocation.getArguments() != null
                    && invocation.getArguments().length == 1 && invocation.getArguments()[0] != null) {
                Object obj = invocation.getArguments()[0];
                if (obj instanceof byte[]) {
                    span.tag("redis.key", new String((byte[]) obj));
                } else {
                    span.tag("redis.key", obj.toString());
                }
            }

            return invocation.proceed();
        } catch (Exception e) {
            // Only Exceptions are tagged as errors. Other Throwables still reach the finally, so
            // the span is finished exactly once either way.
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }


}
