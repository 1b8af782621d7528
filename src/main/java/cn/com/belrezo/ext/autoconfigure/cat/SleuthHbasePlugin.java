/*
 * Wraps every table object returned by HTableInterfaceFactory.createHTableInterface in a Spring
 * AOP proxy so that calls on it can be traced with Brave. The proxy's HbaseMethodInterceptor opens
 * a client span only for listed data-access methods, and only when a non-noop span is already
 * current. It tags that span with the target class and method, records any Exception, and always
 * finishes it. Every other call goes straight to the target. The injected tracer and errorParser
 * belong to the aspect and are shared by every proxy it creates.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;

import com.google.common.collect.ImmutableSet;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.hadoop.hbase.client.Table;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;

import zipkin2.Endpoint;

@Aspect
public class SleuthHbasePlugin {

    private final static String space = "Hbase";

    @Autowired
    private Tracer tracer;

    @Autowired
    private ErrorParser errorParser;

    /**
     * Object methods that always pass straight through without a span.
     */
    private static final ImmutableSet<String> BLACK_METHODS = ImmutableSet.of("toString", "hashCode", "equals", "getClass", "wait", "notify", "notifyAll");

    /**
     * Only methods named here open a span; any other name proceeds untraced. Matching is by name
     * alone, so every overload of, for example, get is traced.
     */
    private static final ImmutableSet<String> WHITE_METHODS = ImmutableSet.of("exists", "existsAll", "batch", "batchCallback", "get", "getScanner", "put", "checkAndPut", "delete",
            "checkAndDelete", "mutateRow", "append", "increment", "incrementColumnValue");

    @Around("execution(* org.apache.hadoop.hbase.client.HTableInterfaceFactory.createHTableInterface(..))")
    public Object springDataMongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // The factory must return a Table; anything else fails here with ClassCastException before
        // any proxy is made.
        Table htable = (Table) joinPoint.proceed();

        //add interceptor
        ProxyFactory factory = new ProxyFactory();
        factory.setTarget(htable);
        // Each table proxy gets its own interceptor, which keeps no state and reads the aspect's
        // tracer and errorParser.
        factory.addAdvice(new HbaseMethodInterceptor());
        return factory.getProxy();

    }

    public class HbaseMethodInterceptor implements MethodInterceptor {
        HbaseMethodInterceptor() {
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {

            String methodName = invocation.getMethod().getName();

            if (BLACK_METHODS.contains(methodName)) {
                return invocation.proceed();
            } else if (!WHITE_METHODS.contains(methodName)) {
                return invocation.proceed();
            }

            // With no current span, or a noop one, the call is not traced, so HBase calls never
            // start a trace of their own.
            Span curSpan = tracer.currentSpan();
            if(curSpan == null || curSpan.isNoop()){
                return invocation.proceed();
            }


            Class<?> clazz = invocation.getThis().getClass();
            // The span is a child of the current span, named for example Hbase:/put for put, with
            // Hbase as the remote service name.
            Span span = tracer.nextSpan().name(space + ":/" + methodName)
                    .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName(space).build()).start();

            StringBuilder stringBuilder = new StringBuilder();
            // Built from the target's runtime class, so a target of class HTable calling get
            // yields HTable.get.
            stringBuilder.append(clazz.getSimpleName()).append(".").append(methodName);

            try {
                span.tag("Hbase.class_method", stringBuilder.toString());
                span.tag("lc", "Hbase");

                return invocation.proceed();
            } catch (Exception e) {
                // Only Exceptions are recorded on the span; an Error skips this block, but the
                // finally still finishes the span.
                errorParser.error(e, span);
                throw e;
            } finally {
                span.finish();
            }
        }
    }
}
