/*
 * Traces Redis calls made through Spring Data's Jedis connection factory, but only while a sampled
 * span is current. It does this by wrapping each connection that getConnection returns in a proxy.
 * The connection proxy sends most calls to interceptorRedisMethods. getNativeConnection returns
 * the native Jedis object wrapped in a second proxy that sends every one of its calls there too,
 * so commands issued directly on the native client are also traced. Each traced call becomes a
 * synchronous client span named "redis:/" plus the method name, with remote service "redis",
 * lc=springDataRedis and the calling thread's name.
 */
package cn.com.belrezo.ext.autoconfigure.sleuth;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;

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
public class SleuthSpringDataRedisPlugin {
    private static final Logger logger = LoggerFactory.getLogger(SleuthSpringDataRedisPlugin.class);
    @Autowired
    private Tracer tracer;
    @Autowired
    private ErrorParser errorParser;
    /**
     * Class of the last connection proxy, compared on each getConnection only to log a change;
     * volatile so every request thread sees the latest value.
     */
    private volatile Class<?> lastJedisConnectionProxyClass;

    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataRedisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // Without a current span, or with a noop one, the connection is returned unproxied and
        // none of its later calls are traced.
        Span curSpan = tracer.currentSpan();
        if (curSpan == null || curSpan.isNoop()) { // 没有开启Trace链路，无需记录client的请求respTime
            return joinPoint.proceed();
        }

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        if ("getConnection".equals(methodName)) {
            try {
                RedisConnection connection = (RedisConnection) joinPoint.proceed();
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice((new JedisConnectionMethodInterceptor()));
                Object newConnection = factory.getProxy();
                // A proxy class that differs from the previous one is only logged, with both class
                // loaders and classes; the new proxy is still returned and stored.
                if (lastJedisConnectionProxyClass != null && lastJedisConnectionProxyClass != newConnection
                    .getClass()) {
                    logger.error(
                        "JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
                        this.getClass().getClassLoader(), newConnection.getClass().getClassLoader(),
                        lastJedisConnectionProxyClass, newConnection.getClass());
                }
                lastJedisConnectionProxyClass = newConnection.getClass();
                return newConnection;
            } catch (Throwable throwable) {
                // The failure span is created after getConnection has thrown and is finished at
                // once, so it records the error and thread but not the time spent trying; the
                // throwable is rethrown unchanged.
                Span span = tracer.nextSpan().name("redis:/" + methodName)
                    .kind(Span.Kind.CLIENT)
                    .remoteServiceName("redis")
                    .start();
                if (!span.isNoop()) {
                    span.tag("redis.op", methodName);
                    span.tag("lc", "springDataRedis");
                    span.tag("thread", Thread.currentThread().getName());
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
     * Pipeline and lifecycle methods, and methods whose names end in Commands, bypass tracing.
     * getNativeConnection is always wrapped here, whatever the native type, and any other method
     * is traced.
     */
    private class JedisConnectionMethodInterceptor implements MethodInterceptor {
        JedisConnectionMethodInterceptor() {}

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
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(nativeConnection);
                factory.addAdvice((new JedisMethodInterceptor()));
                Object newNativeConnection = factory.getProxy();
                return newNativeConnection;
            } else {
                return interceptorRedisMethods(invocation);
            }
        }
    }

    /**
     * Sends every call on the native Jedis object through interceptorRedisMethods, where only
     * toString, hashCode and equals escape a span.
     */
    private class JedisMethodInterceptor implements MethodInterceptor {
        JedisMethodInterceptor() {}

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            return interceptorRedisMethods(invocation);
        }
    }

    private Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        if (methodName.equals("toString")
            || methodName.equals("hashCode")
            || methodName.equals("equals")) {
            return invocation.proceed();
        }

        // nextSpan joins the trace in scope on this thread, or starts a new trace if none is in
        // scope, so a proxied connection used later outside a request still produces spans.
        Span span = tracer.nextSpan().name("redis:/" + methodName)
            .kind(Span.Kind.CLIENT)
            .remoteServiceName("redis")
            .start();
        try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
            if (!span.isNoop()) {
                span.tag("redis.op", methodName);
                span.tag("lc", "springDataRedis");
                // Only a single-argument get adds the key. A byte[] is decoded with the platform
                // default charset, so the bytes of order:42 give redis.key=order:42; other types
                // use toString.
                if ("get".equals(methodName) && invocation.getArguments() != null && invocation.getArguments().length == 1 && invocation.getArguments()[0] != null) {
                    //针对get的方式存储key,方便定位来源点
                    Object obj = invocation.getArguments()[0];
                    if (obj instanceof byte[]) {
                        span.tag("redis.key", new String((byte[]) obj));
                    } else {
                        span.tag("redis.key", obj.toString());
                    }
                }
                // The thread tag is added to every traced call, not only to get.
                span.tag("thread", Thread.currentThread().getName());
            }
            return invocation.proceed();
        } catch (Exception e) {
            // Exceptions are tagged and rethrown; the finally block finishes the span on every
            // path.
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }


}
