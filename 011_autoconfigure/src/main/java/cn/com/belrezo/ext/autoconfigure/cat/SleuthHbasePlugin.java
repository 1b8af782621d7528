/*
 * Wraps every Table returned by HTableInterfaceFactory.createHTableInterface in a Spring AOP
 * proxy, whose interceptor times HBase data calls as Brave client spans. The aspect method first
 * proceeds to get the real table. The inner interceptor then filters calls by method name and
 * opens a child span only when a trace is already current. Spans are named "Hbase:/" plus the
 * method, for example "Hbase:/put", and are tagged with the class and method, the perf-test flag
 * and the thread name.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.Span;
import brave.Tags;
import brave.Tracer;

import cn.com.talrevex.boot.perftest.PerfTestContext;

import com.google.common.collect.ImmutableSet;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.hadoop.hbase.client.Table;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class SleuthHbasePlugin {

	private final static String space = "Hbase";

	@Autowired
	private Tracer tracer;

	/**
	 * Object methods that never get a span.
	 */
	private final static ImmutableSet<String> BLACK_METHODS = ImmutableSet.of(
			"toString",
			"hashCode",
			"equals",
			"getClass",
			"wait",
			"notify",
			"notifyAll"
	);

	/**
	 * Only these Table method names are traced; every other call passes straight through to the
	 * real table.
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
			"incrementColumnValue"
	);

	@Around("execution(* org.apache.hadoop.hbase.client.HTableInterfaceFactory.createHTableInterface(..))")
	public Object springDataMongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable{
		// The proxy is built only after the real factory call succeeds, so a failure propagates
		// untouched.
		Table htable = (Table) joinPoint.proceed();
		ProxyFactory factory = new ProxyFactory();
		factory.setTarget(htable);
		factory.addAdvice(new HbaseMethodInterceptor());//增强Table
		return factory.getProxy();
	}

	public class HbaseMethodInterceptor implements MethodInterceptor {

		HbaseMethodInterceptor() {
		}

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			String methodName = invocation.getMethod().getName();

			// To be traced, a name must be absent from BLACK_METHODS and present in WHITE_METHODS.
			if (BLACK_METHODS.contains(methodName) || !WHITE_METHODS.contains(methodName)) {
				return invocation.proceed();
			}

			// With no current span there is no trace to join, so the call runs untraced instead of
			// starting a new root span.
			Span curSpan = tracer.currentSpan();
			if (curSpan == null) {
				return invocation.proceed();
			}

			Class<?> clazz = invocation.getThis().getClass();

			Span span = tracer.nextSpan().name(space + ":/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName(space).start();
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(clazz.getSimpleName())
					.append(".")
					.append(methodName);
			// Putting the span in scope makes any tracing done during the HBase call a child of
			// this span.
			try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
				if (!span.isNoop()) {
					span.tag(space + ".class_method", stringBuilder.toString());//class_method
					span.tag("lc", space);
					span.tag("isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
					span.tag("thread", Thread.currentThread().getName());
				}
				return invocation.proceed();
			} catch (Exception e) {
				Tags.ERROR.tag(e, span);
				throw e;
			} finally {
				span.finish();
			}
		}

	}
}
