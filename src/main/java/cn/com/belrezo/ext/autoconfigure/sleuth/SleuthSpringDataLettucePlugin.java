/*
 * Traces Redis traffic made through a Lettuce-backed Spring Data connection factory. The around
 * advice on getConnection wraps each RedisConnection in a proxy, and that proxy traces ordinary
 * connection calls synchronously. For getNativeConnection, a native object implementing
 * RedisClusterAsyncCommands is wrapped in a second proxy that traces RedisFuture-returning
 * commands when the future completes. Nothing is wrapped when no recorded span is current at
 * getConnection time, and a failing getConnection produces an error span. Both paths share one
 * naming and tag scheme: redis:/method, redis.op, lc, and redis.key for get.
 */
package cn.com.belrezo.ext.autoconfigure.sleuth;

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

/**
 * Order(-1) gives this aspect precedence over aspects that keep the default, higher order value.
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
     * Holds the class of the most recent connection proxy, shared across threads through volatile,
     * and is used only to detect a change of proxy class between calls.
     */
    private volatile Class<?> lastRedisConnectionProxyClass;


    @Around("execution(* org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory.getConnection(..))")
    public Object springDataLettuceJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        // This is checked before the connection is created, so a connection obtained outside a
        // recorded trace is never proxied and none of its later calls are traced.
        Span curSpan = tracer.currentSpan();

        //追溯关系必须存在
        if (curSpan == null || curSpan.isNoop()) {
            return  joinPoint.proceed();
        }

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();

        // The pointcut matches only getConnection, so this branch handles those calls.
        if ("getConnection".equals(methodName)) {

            //先获取链接
            try {
                RedisConnection connection = (RedisConnection) joinPoint.proceed();

                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice(new RedisConnectionMethodInterceptor());
                RedisConnection newConnection = (RedisConnection) factory.getProxy();

                //代理类型与上一次不同时记录错误
                if (lastRedisConnectionProxyClass != null && lastRedisConnectionProxyClass != newConnection.getClass()) {
                    logger.error("JedisConnectionProxyClass is not same，this is spring's bug," +
                            "please upgrade spring-boot's version to 1.3.8.RELEASE or higher! "
                            + "{},{},{},{}", this.getClass().getClassLoader(),
                            newConnection.getClass().getClassLoader(),
                            lastRedisConnectionProxyClass,newConnection.getClass());

                }

                lastRedisConnectionProxyClass = newConnection.getClass();

                return newConnection;
            } catch (Throwable e) {

                //创建接下来的span
                Span span = tracer.nextSpan().name("redis:/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName("redis").start();
                // When getting the connection fails, a span is started and finished at once just
                // to carry the error, and then the original throwable is rethrown.
                if (!span.isNoop()) {
                    span.tag("redis.op", methodName);
                    span.tag("lc", "springDataLettuce");
                    errorParser.error(e,span);
                }

                span.finish();

                throw e;
            }
        }

        return joinPoint.proceed();
    }


    /**
     * Filters connection-level calls: pipeline and lifecycle methods, and any name ending in
     * Commands such as keyCommands, pass through without a span.
     */
    private class RedisConnectionMethodInterceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();

            if (methodName.equals("isPipelined")
                    || methodName.equals("openPipeline")
                    || methodName.equals("isQueueing")
                    || methodName.equals("isClosed")
                    || methodName.equals("close")
                    || methodName.equals("closePipeline")
                    || methodName.endsWith("Commands")
                    ) {
                return invocation.proceed();
            }

            // The native connection is proxied only when it implements RedisClusterAsyncCommands;
            // otherwise the unwrapped object is returned and its calls are not traced.
            if (methodName.equals("getNativeConnection")) {
                //获取原生的链接
                Object nativeConnection = invocation.proceed();
                Object newNativeConnection = nativeConnection;
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(nativeConnection);

                if (nativeConnection instanceof RedisClusterAsyncCommands) {
                    factory.addAdvice(new LettuceAsyncMethodInterceptor());

                    newNativeConnection = factory.getProxy();
                }

                return newNativeConnection;
            }

            // Every other connection method gets a synchronous span from interceptorRedisMethods.
            return interceptorRedisMethods(invocation);
        }
    }

    /**
     * Traces asynchronous Lettuce commands; the span is finished when the returned future
     * completes, not when the method returns.
     */
    private class LettuceAsyncMethodInterceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {

            //只对标准的RedisFuture进行拦截
            if (!invocation.getMethod().getReturnType().equals(RedisFuture.class)) {
                return  invocation.proceed();
            }

            String methodName = invocation.getMethod().getName();

            Span curSpan = tracer.currentSpan();

            //追溯关系必须存在
            if (curSpan == null || curSpan.isNoop()) {
                return  invocation.proceed();
            }
            // The start time is captured before the command is issued, in microseconds from the
            // tracer clock, which is the unit Span.start(long) takes, so the span covers the time
            // from issue to completion.
            long startTimeMillis = tracing.clock(curSpan.context()).currentTimeMicroseconds();
            //处理异步情况
            RedisFuture future = (RedisFuture) invocation.proceed();

            // The callback may run on another thread, so the parent captured above is put back in
            // scope before nextSpan, which makes the new span its child.
            future.whenComplete((value,throwble)->{
                //设置上下文
                try (Tracer.SpanInScope ws = tracer.withSpanInScope(curSpan)) {
                    //创建接下来的span
                    Span span = tracer.nextSpan().name("redis:/" + methodName)
                            .kind(Span.Kind.CLIENT).remoteServiceName("redis").
                                    start(startTimeMillis);

                    if (!span.isNoop()) {
                        span.tag("redis.op", methodName);
                        span.tag("lc", "springDataLettuce");

                        // The key is tagged only for get with exactly one non-null argument; a
                        // byte[] is decoded with the platform default charset, so the bytes of
                        // "user:1" tag redis.key=user:1, and other types use toString.
                        if ("get".equals(methodName)) {
                            if (invocation.getArguments() != null && invocation.getArguments().length == 1) {
                                if (invocation.getArguments()[0] != null) {
                                    Object obj = invocation.getArguments()[0];
                                    if (obj instanceof byte[]) {
                                        span.tag("redis.key", new String((byte[]) obj));
                                    } else {
                                        span.tag("redis.key", obj.toString());
                                    }
                                }
                            }
                        }

                        // A failed future records its throwable on the span, while the future
                        // itself is returned unchanged to the caller.
                        if (throwble != null) {
                            errorParser.error((Throwable)throwble,span);
                        }
                    }
                    // Finishing here stamps the end time when the callback runs, and it happens
                    // for noop spans as well.
                    span.finish();
                }
            });

            return future;
        }
    }



    /**
     * Synchronous tracing for connection calls. The Object identity methods are skipped, and every
     * other call gets a child of the current span, or a new trace when none is current, as Brave's
     * nextSpan does.
     */
    private Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable {

        String methodName = invocation.getMethod().getName();

        if (methodName.equals("toString")
                || methodName.equals("hashCode")
                || methodName.equals("equals")
                ) {
            return invocation.proceed();
        }

        //创建接下来的span
        Span span = tracer.nextSpan().name("redis:/"+methodName).kind(Span.Kind.CLIENT).remoteServiceName("redis").start();

        // The span stays current during proceed, so spans started within the call nest under it.
        try (brave.Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {

            if (!span.isNoop()) {
                span.tag("redis.op", methodName);
                span.tag("lc", "springDataLettuce");

                if ("get".equals(methodName)) {
                    if (invocation.getArguments() != null && invocation.getArguments().length == 1) {
                        if (invocation.getArguments()[0] != null) {
                            Object obj = invocation.getArguments()[0];
                            if (obj instanceof byte[]) {
                                span.tag("redis.key", new String((byte[])obj));
                            }else {
                                span.tag("redis.key",obj.toString());
                            }

                        }
                    }
                }

            }

            return invocation.proceed();

        }catch (Exception e) {
            // Only Exceptions are parsed, but the finally block finishes the span on every
            // outcome.
            errorParser.error(e,span);
            throw e;
        }finally {
            span.finish();
        }

    }
}
