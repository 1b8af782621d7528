/*
 * Wraps each HBase Table returned by HTableInterfaceFactory.createHTableInterface in a Spring AOP
 * proxy so that its data-access calls produce Brave client spans. The around advice lets the
 * factory build the table, then attaches an HbaseMethodInterceptor. That inner class uses the
 * aspect's injected tracer and errorParser. A span is created only when a trace is already current
 * on the calling thread.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.ErrorParser;
import brave.Span;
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

	/**
	 * Serves as the span name prefix, the remote service name and a tag value, e.g. a get call
	 * yields the span name "Hbase:/get".
	 */
	private static final String space = "Hbase";

	@Autowired
	private Tracer tracer;

	@Autowired
	private ErrorParser errorParser;


	/**
	 * hbase 拦截方法默认黑名单
	 */
	private static final ImmutableSet<String> BLACK_METHODS = ImmutableSet.of("toString", "hashCode", "equals", "getClass", "wait", "notify", "notifyAll");
	/**
	 * hbase 拦截方法默认白名单
	 */
	private static final ImmutableSet<String> WHITE_METHODS = ImmutableSet.of("exists", "existsAll", "batch", "batchCallback", "get", "getScanner", "put", "checkAndPut", "delete", "checkAndDelete", "mutateRow", "append", "increment", "incrementColumnValue");

	@Around("execution(* org.apache.hadoop.hbase.client.HTableInterfaceFactory.createHTableInterface(..))")
	public Object springDataMongodbJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
		// The factory result must implement Table, otherwise this cast throws ClassCastException
		// before any proxy is built.
		Table htable = (Table) joinPoint.proceed();
		ProxyFactory proxyFactory = new ProxyFactory();
		proxyFactory.setTarget(htable);
		// Every method called on the proxy passes through this interceptor, so the filtering by
		// method name happens there and not in the pointcut.
		proxyFactory.addAdvice(new HbaseMethodInterceptor());
		return proxyFactory.getProxy();
	}


	public class HbaseMethodInterceptor implements MethodInterceptor {

		HbaseMethodInterceptor() {
		}

		@Override
		public Object invoke(MethodInvocation methodInvocation) throws Throwable {
			String methodName = methodInvocation.getMethod().getName();
			// Only names in WHITE_METHODS are traced, so calls such as "close" or "toString" go
			// straight to the table.
			if (BLACK_METHODS.contains(methodName) || !WHITE_METHODS.contains(methodName)) {
				return methodInvocation.proceed();
			}
			Span curSpan = tracer.currentSpan();

			// Without an active span the call runs untraced, so an HBase call never starts a new
			// root trace.
			if (curSpan == null) {
				return methodInvocation.proceed();
			}

			Class<?> targetClass = methodInvocation.getThis().getClass();
			// Because the current span is in scope, nextSpan makes this span a child of it.
			Span span = tracer.nextSpan().name(space + ":/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName(space).start();
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(targetClass.getSimpleName()).append(".").append(methodName);
			try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
				// Tags are skipped for noop spans because those are never reported.
				if (!span.isNoop()) {
					span.tag(space + ".class_method", stringBuilder.toString());
					span.tag("lc", space);
					span.tag("isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
					span.tag("thread", Thread.currentThread().getName());
				}
				return methodInvocation.proceed();
			} catch (Exception e) {
				errorParser.error(e, span);
				throw e;
			} finally {
				span.finish();
			}
		}
	}

}
