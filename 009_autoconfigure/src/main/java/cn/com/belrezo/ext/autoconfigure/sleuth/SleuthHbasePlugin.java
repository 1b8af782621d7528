/*
 * Traces HBase table operations with Brave. The around advice lets Connection.getTable run, then
 * wraps the returned Table in a Spring AOP proxy. That proxy's interceptor opens a CLIENT span for
 * whitelisted data methods, and only when a span is already current, so calls outside a trace run
 * untouched. The injected tracer and error parser are shared by every proxy this aspect creates.
 */
package cn.com.belrezo.ext.autoconfigure.sleuth;

import brave.ErrorParser;
import brave.Span;

import com.google.common.collect.ImmutableSet;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.hadoop.hbase.client.Table;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 支持hbase的sleuth插件
 */
@Aspect
public class SleuthHbasePlugin {

    /**
     * Used both as the span-name prefix and as the remote service name, so a get call yields the
     * span name "Hbase:/get".
     */
    private static final String space = "Hbase";

    @Autowired
    private brave.Tracer tracer;

    @Autowired
    private ErrorParser errorParser;

    private static final ImmutableSet<String> BLACK_METHODS = ImmutableSet.of("toString", "hashCode", "equals","getClass",
            "wait", "notify", "notifyAll");


    //参见org.apache.hadoop.hbase.client.Table
    private static final ImmutableSet<String> WHITE_METHODS = ImmutableSet.of("exists", "existsAll", "batch", "batchCallback",
            "get", "getScanner",
            "put", "checkAndPut", "delete", "checkAndDelete", "mutateRow", "append", "increment", "incrementColumnValue"
            );


    /**
     * Each getTable call builds a new proxy around the Table it returned; the tracing happens
     * later, when methods are called on that proxy.
     */
    @Around("execution(* org.apache.hadoop.hbase.client.Connection.getTable(..))")
    public Object springDataMongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        Table htable = (Table) joinPoint.proceed();

        ProxyFactory factory = new ProxyFactory();
        factory.setTarget(htable);
        factory.addAdvice(new HbaseMethodInterceptor());
        return factory.getProxy();
    }


    public class HbaseMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {

            // Only names listed in WHITE_METHODS and absent from BLACK_METHODS reach the tracing
            // code below; everything else, including Object methods, proceeds directly.
            String methodName = invocation.getMethod().getName();

            //如果是黑名单的方法或者没有追溯的方法
            if (BLACK_METHODS.contains(methodName) || !WHITE_METHODS.contains(methodName)) {
                return invocation.proceed();
            }

            Span curSpan = tracer.currentSpan();

            //如果追溯的方法中间为空，也直接执行
            if (curSpan == null) {
                return invocation.proceed();
            }

            // The proxied target's simple class name is joined with the method name for the
            // class_method tag, so a target class MyTable and method get give "MyTable.get".
            Class<?> clazz = invocation.getThis().getClass();

            //创建接下来的span
            Span span = tracer.nextSpan().name(space + ":/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName(space).start();
            StringBuilder stringBuilder =new StringBuilder();
            stringBuilder.append(clazz.getSimpleName()).append(".").append(methodName);
            // The new span is current while the real call runs, so any span started inside becomes
            // its child; tags are set only when the span is recorded.
            try (brave.Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
                if (!span.isNoop()) {
                    span.tag("Hbase.class_method", stringBuilder.toString());
                    span.tag("lc", space);
                    span.tag("thread", Thread.currentThread().getName());

                }
                return invocation.proceed();
            } catch (Exception e) {
                // Only Exceptions are handed to the error parser before being rethrown; an Error
                // still reaches finally, so the span is finished on every outcome.
                errorParser.error(e, span);
                throw e;
            } finally {
                span.finish();
            }

        }
    }

}
