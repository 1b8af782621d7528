/*
 * Wraps each HBase Table produced by HTableInterfaceFactory.createHTableInterface in a Spring AOP
 * proxy whose interceptor records a Sleuth child span around data-access calls. Only method names
 * in the allowed set are traced, and only while the current span is exportable; every other call
 * passes straight through. A traced call is tagged, marked with cs and cr events, gets error tags
 * on exceptions, and has its span closed in finally.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import com.google.common.collect.ImmutableSet;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.hadoop.hbase.client.Table;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.sleuth.ErrorParser;
import org.springframework.cloud.sleuth.Span;
import org.springframework.cloud.sleuth.Tracer;

@Aspect
public class SleuthHbasePlugin {

	/**
	 * Prefix for span names and tags; a get call yields the span name "Hbase:/get".
	 */
	private static final String space = "Hbase";

	@Autowired
	private Tracer tracer;

	@Autowired
	private ErrorParser errorParser;

	private static final ImmutableSet<String> BLACK_METHODS = ImmutableSet.of(
			"toString", "hashCode", "equals", "getClass", "wait", "notify", "notifyAll");

	private static final ImmutableSet<String> WHITE_METHODS = ImmutableSet.of(
			//exists
			"exists", "existsAll","batch", "batchCallback",
			//get
			"get","getScanner",
			//put
			"put", "checkAndPut",
			//delete
			"delete", "checkAndDelete", "mutateRow",
			//append
			"append",
			//incre
			"increment", "incrementColumnValue");

	/**
	 * proceed() yields the real table from the factory, and callers receive the proxy instead, so
	 * every later call on that table passes through the interceptor.
	 */
	@Around("execution(* org.apache.hadoop.hbase.client.HTableInterfaceFactory.createHTableInterface(..))")
	public Object springDataMongodbJoinPoint(final ProceedingJoinPoint joinPoint)
			throws Throwable {
		Table htable = (Table) joinPoint.proceed();
		ProxyFactory factory = new ProxyFactory();
		factory.setTarget(htable);
		factory.addAdvice(new HbaseMethodInterceptor());
		return factory.getProxy();
	}

	public class HbaseMethodInterceptor implements MethodInterceptor {

		HbaseMethodInterceptor() {}

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			String methodName = invocation.getMethod().getName();

			//白名单过滤
			if (BLACK_METHODS.contains(methodName) || !WHITE_METHODS.contains(methodName)) {
				return invocation.proceed();
			}

			if (!tracer.isTracing() || !tracer.getCurrentSpan().isExportable()) {
				return invocation.proceed();
			}

			Class<?> clazz = invocation.getThis().getClass();

			Span span = tracer.createSpan(space + ":" + "/" + methodName);

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(clazz.getSimpleName()).append(".").append(methodName);
			try {
				span.tag(space + ".class_method", stringBuilder.toString());
				span.tag("lc", space);
				span.tag("peer.service", space);
				span.logEvent("cs");
				return invocation.proceed();
			}catch (Exception e){
				errorParser.parseErrorTags(span, e);
				throw e;
			}finally {
				span.logEvent("cr");
				tracer.close(span);
			}
		}
	}
}
