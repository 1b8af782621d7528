/*
 * Traces Redis calls made through Spring Data Redis with Jedis by proxying each JedisConnection
 * that JedisConnectionFactory.getConnection returns while a non-noop span is current. Calls on
 * that proxy each open a synchronous client span in interceptorRedisMethods, tagged with the
 * command name and, for a single-argument get, the key. The native client returned by
 * getNativeConnection is always proxied as well, and its calls are traced the same way. Pipeline,
 * state, close and *Commands accessors pass through untraced.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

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
import org.springframework.data.redis.connection.jedis.JedisConnection;

import zipkin2.Endpoint;

@Aspect
@Order(-1)
public class SleuthSpringDataRedisPlugin {
    private static final Logger logger = LoggerFactory.getLogger(SleuthSpringDataRedisPlugin.class);
    @Autowired
    private Tracer tracer;
    @Autowired
    private ErrorParser errorParser;


    /**
     * Class of the last connection proxy, volatile so each thread compares against the latest
     * write. It is used only to log an error when proxy classes differ between calls.
     */
    private volatile Class<?> lastJedisConnectionProxyClass;


    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataRedisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // With no current non-noop span, the connection is returned raw and none of its later
        // calls are traced.
        Span curSpan = tracer.currentSpan();
        if(curSpan == null || curSpan.isNoop()){
            return joinPoint.proceed();
        }

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        if ("getConnection".equals(methodName)) {
            try {
                // The factory must return a JedisConnection. A failure here, or while building the
                // proxy, falls into the catch below.
                JedisConnection connection = (JedisConnection) joinPoint.proceed();
                //add interceptor
                ProxyFactory factory = new ProxyFactory();
                factory.setTarget(connection);
                factory.addAdvice(new JedisConnectionMethodInterceptor());
                JedisConnection newConnection = (JedisConnection) factory.getProxy();
                // The first call only records the class. A later proxy with a different class logs
                // an error, yet it is still returned.
                if (lastJedisConnectionProxyClass != null && lastJedisConnectionProxyClass != newConnection.getClass()) {
                    logger.error("JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}", this.getClass().getClassLoader(),
                            newConnection.getClass().getClassLoader(),
                            lastJedisConnectionProxyClass, newConnection.getClass());
                }
                lastJedisConnectionProxyClass = newConnection.getClass();
                return newConnection;
            } catch (Throwable e) {

                // Records the failed getConnection as its own span, named redis:/getConnection
                // with lc set to springDataRedis and finished at once, then rethrows the same
                // Throwable.
                Span span = tracer.nextSpan().name("redis:/" + methodName)
                        .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName("redis").build()).start();

                span.tag("redis.op", methodName);
                span.tag("lc", "springDataRedis");

                errorParser.error(e, span);
                span.finish();
                throw e;
            }
        }
        return joinPoint.proceed();
    }


    private class JedisConnectionMethodInterceptor implements MethodInterceptor {
        JedisConnectionMethodInterceptor() {

        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            // No span for pipeline or queueing state, close, or accessors ending in Commands; the
            // objects those return are not proxied.
            if (methodName.equals("isPipelined")
                    || methodName.equals("openPipeline") || methodName.equals("isQueueing")
                    || methodName.equals("isClosed")
                    || methodName.equals("close") || methodName.equals("closePipeline")
                    || methodName.endsWith("Commands")) {
                return invocation.proceed();
            } else if (methodName.equals("getNativeConnection")) {

                Object nativeConnection = invocation.proceed();
                Object newNativeConnection;

                //add interceptor
                ProxyFactory factory = new ProxyFactory();
                // The native client is wrapped whatever its type, so every method on it goes
                // through JedisMethodInterceptor.
                factory.setTarget(nativeConnection);
                factory.addAdvice(new JedisMethodInterceptor());
                newNativeConnection = factory.getProxy();

                return newNativeConnection;
            } else {
                return interceptorRedisMethods(invocation);
            }
        }

    }


    private class JedisMethodInterceptor implements MethodInterceptor {
        JedisMethodInterceptor() {

        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            // Delegates every call, so each native client method except toString, hashCode and
            // equals gets a span. For example, get(key) becomes redis:/get tagged with that key.
            return interceptorRedisMethods(invocation);
        }
    }


    private Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable {

        String methodName = invocation.getMethod().getName();
        // Identity and string methods are left untraced so that logging or collections holding a
        // proxy create no spans.
        if(methodName.equals("toString") || methodName.equals("hashCode") || methodName.equals("equals"))
            return invocation.proceed();

        // The parent is whatever span is current when the command runs; if none is current then,
        // nextSpan begins a new trace.
        Span span = tracer.nextSpan().name("redis:/" + methodName)
                .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName("redis").build()).start();

        try {

            span.tag("redis.op", methodName);
            span.tag("lc", "springDataRedis");

            // Only a get with one non-null argument tags its key. A byte[] key is decoded with the
            // platform default charset; any other key uses toString.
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
            // Only Exceptions are recorded as errors. Other Throwables bypass this block, but the
            // finally still finishes the span.
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }
}
