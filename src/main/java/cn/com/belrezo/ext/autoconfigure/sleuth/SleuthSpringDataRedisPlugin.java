/*
 * Traces Redis traffic made through Jedis-backed Spring Data connections. When a recorded span is
 * current, the around advice on JedisConnectionFactory.getConnection wraps each RedisConnection in
 * a proxy that traces connection calls synchronously. Its getNativeConnection always returns a
 * second proxy whose calls are traced the same way. A failure of getConnection itself is reported
 * on a short error span. Spans carry the method name, lc=springDataRedis, the calling thread name
 * and, for get, the key.
 */
package cn.com.belrezo.ext.autoconfigure.sleuth;

import brave.ErrorParser;
import brave.Span;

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
 * A lower order value gives this aspect precedence over aspects that keep the default order.
 */
@Aspect
@Order(-1)
public class SleuthSpringDataRedisPlugin {

    private static final Logger logger = LoggerFactory.getLogger(SleuthSpringDataRedisPlugin.class);

    @Autowired
    private brave.Tracer tracer;

    @Autowired
    private ErrorParser errorParser;


    /**
     * Volatile holder of the last connection proxy class, read and written by concurrent
     * getConnection calls to spot a change of proxy class.
     */
    private volatile Class<?> lastJedisConnectionProxyClass;


    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataRedisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        // With no current span, or a noop one, the connection is returned unwrapped, so its later
        // calls are never traced.
        Span curSpan = tracer.currentSpan();

        //追溯关系必须存在
        if (curSpan == null || curSpan.isNoop()) {
            return  joinPoint.proceed();
        }

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();

        if ("getConnection".equals(methodName)) {

        //先获取链接
            try {
                RedisConnection connection = (RedisConnection) joinPoint.proceed();

                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice(new JedisConnectionMethodInterceptor());
                Object newConnection = factory.getProxy();

                //代理类型与上一次不同时记录错误
                if (lastJedisConnectionProxyClass != null && lastJedisConnectionProxyClass != newConnection.getClass()) {
                    logger.error("JedisConnectionProxyClass is not same，this is spring's bug," +
                            "please upgrade spring-boot's version to 1.3.8.RELEASE or higher! "
                            + "{},{},{},{}", this.getClass().getClassLoader(),
                            newConnection.getClass().getClassLoader(),
                            lastJedisConnectionProxyClass,newConnection.getClass());

                }

                lastJedisConnectionProxyClass = newConnection.getClass();

                return newConnection;
            } catch (Throwable e) {

                //创建接下来的span
                Span span = tracer.nextSpan().name("redis:/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName("redis").start();
                // The error span is started and finished immediately; it records the failure and
                // the thread name, and then the original throwable is rethrown.
                if (!span.isNoop()) {
                    span.tag("redis.op", methodName);
                    span.tag("lc", "springDataRedis");
                    span.tag("thread", Thread.currentThread().getName());
                    errorParser.error(e,span);
                }

                span.finish();

                throw e;
            }
        }

        return joinPoint.proceed();
    }


    /**
     * Pipeline and lifecycle methods, and names ending in Commands, pass through;
     * getNativeConnection is wrapped; all other calls are traced.
     */
    private class JedisConnectionMethodInterceptor implements MethodInterceptor {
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

            if (methodName.equals("getNativeConnection")) {
                //获取原生的链接
                Object nativeConnection = invocation.proceed();
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(nativeConnection);
                // The native object is proxied whatever its type, so every method it exposes,
                // apart from toString, hashCode and equals, gets a span.
                factory.addAdvice(new JedisMethodInterceptor());

                Object newNativeConnection = factory.getProxy();
                return  newNativeConnection;
            }

            return interceptorRedisMethods(invocation);
        }
    }

    /**
     * Adds no filtering of its own, so every native call goes straight to interceptorRedisMethods.
     */
    private class JedisMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            return interceptorRedisMethods(invocation);
        }
    }


    /**
     * Each call other than toString, hashCode and equals opens a CLIENT span named redis:/ plus
     * the method name, so set gives redis:/set; the current span, if any, becomes its parent.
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

        try (brave.Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {

            if (!span.isNoop()) {
                span.tag("redis.op", methodName);
                span.tag("lc", "springDataRedis");

                if ("get".equals(methodName)) {
                    // Key tagging applies only to get with exactly one non-null argument; byte[]
                    // keys are decoded with the platform default charset and other types use
                    // toString.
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

                // Records the name of the calling thread, since the span is created and the call
                // runs on that thread.
                span.tag("thread", Thread.currentThread().getName());

            }

            return invocation.proceed();

        }catch (Exception e) {
             // Only Exceptions go to the error parser before being rethrown; the finally block
             // still finishes the span when an Error is thrown.
             errorParser.error(e,span);
             throw e;
        }finally {
            span.finish();
        }

    }


}
