/*
 * Reports Redis calls made through Spring Data's Lettuce connection factory to Cat as transactions
 * of type "Cache.Lettuce". getConnection results are wrapped in a proxy that lets lifecycle and
 * "...Commands" methods through. Cluster async native connections get a RedisFuture interceptor,
 * and all other calls go through interceptorRedisMethods. Wrapping happens only while
 * CatUtils.isCatEnabled() is true when the connection is obtained. A get that returns null also
 * logs a "get:missed" event.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultTransaction;

import io.lettuce.core.RedisFuture;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.data.redis.connection.RedisConnection;

@Aspect
public class CatSpringDataLettucePlugin {

	private final static Logger logger = LoggerFactory.getLogger(CatSpringDataLettucePlugin.class);

	@Around("execution(* org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory.getConnection(..))")
	public Object springDataRedisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable{
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		String methodName = signature.getMethod().getName();
		// Checked on each call, so once Cat is disabled, later connections stay unwrapped while
		// connections already wrapped keep reporting.
		if (CatUtils.isCatEnabled() && "getConnection".equals(methodName)){
			try{
				RedisConnection connection = (RedisConnection) joinPoint.proceed();
				ProxyFactory factory = new ProxyFactory();
				factory.setTarget(connection);
				factory.addAdvice(new RedisConnectionMethodInterceptor());//增强连接

				RedisConnection newConnection = (RedisConnection) factory.getProxy();

				return newConnection;
			}catch (Throwable e){
				Transaction transaction = Cat.newTransaction("Cache.Lettuce", methodName);
				Cat.logError(e);
				transaction.setStatus(e);
				transaction.complete();
				throw e;
			}
		}
		return joinPoint.proceed();
	}

	/**
	 * Static because it uses no instance state; Cat is reached only through static calls.
	 */
	private static class RedisConnectionMethodInterceptor implements MethodInterceptor {
		RedisConnectionMethodInterceptor() {
		}


		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			String methodName = invocation.getMethod().getName();

			if (methodName.equals("isPipelined")//过滤掉不需要拦截的方法
					||methodName.equals("openPipeline")
					||methodName.equals("isQueueing")
					||methodName.equals("isClosed")
					||methodName.equals("close")
					||methodName.equals("closePipeline")
					||methodName.endsWith("Commands")){//redisCommand的方法都排除
				return invocation.proceed();
			}else if (methodName.equals("getNativeConnection")){//集群客户端需要特殊处理一下
				Object nativeConnection = invocation.proceed();
				Object newNativeConnection = nativeConnection;

				ProxyFactory factory = new ProxyFactory();
				factory.setTarget(nativeConnection);

				// Only cluster async clients are proxied; other native connections are returned
				// unwrapped.
				if (nativeConnection instanceof RedisClusterAsyncCommands){//集群客户端的异步方法需要额外拦截
					factory.addAdvice(new LettuceAsyncMethodInterceptor());
					newNativeConnection = factory.getProxy();
				}

				return newNativeConnection;
			}else{
				return interceptorRedisMethods(invocation);
			}
		}

	}

	private static class LettuceAsyncMethodInterceptor implements MethodInterceptor {

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			//只拦截返回值是RedisFuture类型的方法
			if (!invocation.getMethod().getReturnType().equals(RedisFuture.class)) {
				return invocation.proceed();
			}

			String methodName = invocation.getMethod().getName();

			// Read before the command is sent and handed to the transaction that the callback
			// creates later, so the duration is counted from the call rather than from completion.
			long startTime = System.nanoTime();

			RedisFuture future = (RedisFuture) invocation.proceed();

			future.whenComplete((s, throwable) -> {
				Transaction transaction;
				if ("get".equals(methodName)) {
					// Transaction names for get are doubled, giving "get:get", while other
					// commands use the bare method name.
					transaction = Cat.newTransaction("Cache.Lettuce", methodName + ":" + methodName);
				} else {
					transaction = Cat.newTransaction("Cache.Lettuce", methodName);
				}
				((DefaultTransaction) transaction).setDurationStart(startTime);
				if (throwable != null){
					Cat.logError((Throwable) throwable);
					transaction.setStatus((Throwable) throwable);
				}else{
					// A successful get that completes with null means the key was absent, so a
					// miss event is logged alongside the SUCCESS status.
					if (s == null && "get".equals(methodName)) {
						Cat.logEvent("Cache.Lettuce", methodName + ":missed");
					}
					transaction.setStatus(Transaction.SUCCESS);
				}

				transaction.complete();

			});

			return future;
		}
	}

	private static Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable{
		String methodName = invocation.getMethod().getName();

		if (methodName.equals("toString")
				||methodName.equals("hashCode")
				||methodName.equals("equals")){
			return invocation.proceed();
		}

		Transaction transaction;
		if ("get".equals(methodName)) {
			transaction = Cat.newTransaction("Cache.Lettuce", methodName + ":" + methodName);
		} else {
			transaction = Cat.newTransaction("Cache.Lettuce", methodName);
		}
		// This catches Throwable, so an Error also marks the transaction as failed; finally
		// completes the transaction on every path.
		try {
			Object value = invocation.proceed();
			if (value == null && "get".equals(methodName)) {
				Cat.logEvent("Cache.Lettuce", methodName + ":missed");
			}
			transaction.setStatus(Transaction.SUCCESS);
			return value;
		} catch (Throwable e) {
			Cat.logError(e);
			transaction.setStatus(e);
			throw e;
		} finally {
			transaction.complete();
		}
	}
}
