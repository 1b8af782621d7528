/*
 * Traces HBase table operations by wrapping every Table returned from Connection.getTable in a
 * proxy. That proxy's interceptor opens a client span around each whitelisted data method. The
 * Table is proxied whether or not a trace is active. The check for a current span happens on each
 * call, so one table traces only the calls made while a span is current.
 */
package cn.com.belrezo.ext.autoconfigure.sleuth;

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

/**
 * hbase-client 的sleuth支持
 */
@Aspect
public class SleuthHbasePlugin {
	private static final String space = "Hbase";
	@Autowired
	private Tracer tracer;
	@Autowired
	private ErrorParser errorParser;
	/**
	 * 黑名单 不做链路记录
	 */
	private final static ImmutableSet<String> BLACK_METHODS = ImmutableSet.of(
		"toString", "hashCode", "equals", "getClass",
		"wait", "notify", "notifyAll");
	/**
	 * Matching is by method name only, so every overload of a listed method is traced and any
	 * unlisted name proceeds without a span.
	 */
	private final static ImmutableSet<String> WHITE_METHODS = ImmutableSet.of(
		"exists",
		"existsAll",
		"batch",
		"batchCallback",
		"get",
		"getScanner",
		"put",
		"checkAndPut",
		"delete",
		"checkAndDelete",
		"mutateRow",
		"append",
		"increment",
		"incrementColumnValue");

	/**
	 * Advice runs only after the real getTable returns; a getTable that throws propagates
	 * untouched and no proxy is built.
	 */
	@Around("execution(* org.apache.hadoop.hbase.client.Connection.getTable(..))")
	public Object springDataMongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
		Table htable = (Table) joinPoint.proceed();
		ProxyFactory factory = new ProxyFactory();
		factory.setTarget(htable);
		factory.addAdvice((new HbaseMethodInterceptor()));
		return factory.getProxy();
	}

    public class HbaseMethodInterceptor implements MethodInterceptor {
        HbaseMethodInterceptor() {}

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            if (BLACK_METHODS.contains(methodName) || !WHITE_METHODS.contains(methodName)) {
                return invocation.proceed();
            }

            Span curSpan = tracer.currentSpan();
            // Only a null current span skips tracing; a noop current span still reaches nextSpan,
            // and the isNoop check below keeps tags off a noop result.
            if (curSpan == null) { // 没有开启Trace链路，无需记录client的请求respTime
                return invocation.proceed();
            }
            Class<?> clazz = invocation.getThis().getClass();
            Span span = tracer.nextSpan().name(space + ":/" + methodName)
                .kind(Span.Kind.CLIENT)
                .remoteServiceName(space)
                .start();
            StringBuilder stringBuilder = new StringBuilder();
            // Joins the target's simple class name and the method, so a target class named T
            // calling put gives the tag value T.put.
            stringBuilder.append(clazz.getSimpleName()).append(".").append(methodName);
            try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
                if (!span.isNoop()) {
                    span.tag("Hbase.class_method", stringBuilder.toString());
                    span.tag("lc", space);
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

}
