/*
 * Wraps every Table returned by Connection.getTable in a Spring AOP proxy so HBase data calls are
 * recorded as CAT transactions. The around advice calls the real getTable, then puts an
 * interceptor in front of the resulting table. The interceptor runs the listed read and write
 * methods inside a CAT transaction and lets all other calls through unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.hadoop.hbase.client.Table;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Hbase是Hadoop数据库.
 *
 * 封装这个类情况为: 方法级别的 切面.
 */
@Aspect
public class CatApacheHbaseConnectAspect {

	/**
	 * Used as the transaction type for every recorded HBase call.
	 */
	private static final String space = "Hbase";

	/**
	 * 最终是Table类的方法被Cat监控到.
	 */
	@Around("execution(* org.apache.hadoop.hbase.client.Connection.getTable(..))")
	public Object apacheHbaseConnectJoinPoint(ProceedingJoinPoint joinPoint)
			throws Throwable {
		// If the real getTable throws, the exception propagates and no proxy is built.
		Table table = (Table) joinPoint.proceed();

		ProxyFactory factory = new ProxyFactory();
		factory.setTarget(table);
		factory.addAdvice(new HbaseMethodInterceptor());
		return factory.getProxy();
	}

	private static class HbaseMethodInterceptor implements MethodInterceptor {

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {

			String methodName = invocation.getMethod().getName();

			// Object methods pass straight through so printing, hashing or comparing a table does
			// not create transactions.
			if (methodName.equals("toString") || methodName.equals("hashCode")
					|| methodName.equals("equals")) {
				return invocation.proceed();
			}

			if (methodName.equals("exists") || methodName.equals("existsAll")
					|| methodName.equals("batch") || methodName.equals("batchCallback")
					|| methodName.equals("get") || methodName.equals("getScanner")
					|| methodName.equals("put") || methodName.equals("checkAndPut")
					|| methodName.equals("delete") || methodName.equals("checkAndDelete")
					|| methodName.equals("mutateRow") || methodName.equals("append")
					|| methodName.equals("increment")
					|| methodName.equals("incrementColumnValue")) {
				// The method name becomes the transaction name, so table.put(...) is recorded with
				// type "Hbase" and name "put"; matching is by name alone, so every overload
				// counts.
				return CatUtils.executeInCatTransaction(() -> invocation.proceed(), space,
						methodName);
			}

			// Any other method, such as close or getName, runs without a transaction.
			return invocation.proceed();
		}
	}

}
