/*
 * Traces Redis calls made through Spring Data's Lettuce connection factory as Brave client spans
 * named "redis:/" plus the operation. The aspect wraps each RedisConnection from getConnection in
 * a proxy. That proxy's interceptor passes lifecycle methods and "...Commands" accessors straight
 * through. It proxies cluster async native connections so that their RedisFuture methods are
 * traced when they complete. Every other call goes to interceptorRedisMethods for a synchronous
 * span. Every path skips tracing when no span is current or the current span is noop, and the
 * inner classes share the injected tracer and tracing beans.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.Span;
import brave.Tags;
import brave.Tracer;
import brave.Tracing;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.connection.RedisConnection;

@Aspect
@Order(-1)
public class SleuthSpringDataLettucePlugin {

	private final static Logger logger = LoggerFactory.getLogger(SleuthSpringDataLettucePlugin.class);

	@Autowired
	private Tracer tracer;

	@Autowired
	private Tracing tracing;

	//缓存上一次构造出来的代理类
	private volatile Class<?> lastRedisConnectionProxyClass;

	@Around("execution(* org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory.getConnection(..))")
	public Object springDataLettuceJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable{
		Span curSpan = tracer.currentSpan();
		// Connections are proxied only inside an active trace; outside one, the factory's
		// connection is returned unwrapped.
		if (curSpan == null || curSpan.isNoop()){
			return joinPoint.proceed();
		}

		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		String methodName = signature.getMethod().getName();

		if ("getConnection".equals(methodName)){
			try{
				RedisConnection connection = (RedisConnection) joinPoint.proceed();
				ProxyFactory factory = new ProxyFactory();
				factory.setTarget(connection);
				factory.addAdvice(new RedisConnectionMethodInterceptor());//增强连接

				RedisConnection newConnection = (RedisConnection) factory.getProxy();

				//低于spring-boot 1.3.8的这个类就存在bug，需要升级spring-boot
				if (lastRedisConnectionProxyClass != null
						&& lastRedisConnectionProxyClass != newConnection.getClass()){
					// Each call builds a fresh ProxyFactory, and consecutive proxies are expected
					// to share one class. A class that differs from the previous call's is logged
					// with both class loaders, then replaces the cached class.
					logger.error("JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
							this.getClass().getClassLoader(),
							newConnection.getClass().getClassLoader(),
							lastRedisConnectionProxyClass,
							newConnection.getClass());
				}

				// Kept in a volatile field so the next getConnection on any thread compares
				// against the most recent proxy class.
				lastRedisConnectionProxyClass = newConnection.getClass();

				return newConnection;
			}catch (Throwable e){
				// A failed getConnection still produces a finished span named
				// "redis:/getConnection" that carries the error, and then the throwable is
				// rethrown unchanged.
				Span span = tracer.nextSpan().name("redis" + ":/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName("redis").start();
				if (!span.isNoop()){
					span.tag("redis.op", methodName);
					span.tag("lc", "springDataLettuce");//lc
					Tags.ERROR.tag(e, span);
				}
				span.finish();

				throw e;
			}
		}
		return joinPoint.proceed();
	}

	private class RedisConnectionMethodInterceptor implements MethodInterceptor {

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

	private class LettuceAsyncMethodInterceptor implements MethodInterceptor {

		@Override
		public Object invoke(MethodInvocation invocation) throws Throwable {
			//只拦截返回值是RedisFuture类型的方法
			if (!invocation.getMethod().getReturnType().equals(RedisFuture.class)){
				return invocation.proceed();
			}

			String methodName = invocation.getMethod().getName();

			// The caller's span is captured here because the completion callback may run on
			// another thread, where tracer.currentSpan() would not find it.
			Span curSpan = tracer.currentSpan();
			if (curSpan == null || curSpan.isNoop()){
				return invocation.proceed();
			}

			// The start time is read from the trace's clock in microseconds before the command is
			// issued, so the span started later with it covers the time from the call to
			// completion.
			long startTimeMillis = tracing.clock(curSpan.context()).currentTimeMicroseconds();

			RedisFuture future = (RedisFuture) invocation.proceed();

			// The span is created and finished only after the future settles. Putting curSpan in
			// scope first makes nextSpan a child of the caller's span rather than a new root.
			future.whenComplete((s, throwable) -> {
				try (Tracer.SpanInScope ws = tracer.withSpanInScope(curSpan)) {
					Span span = tracer.nextSpan().name("redis" + ":/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName("redis").start(startTimeMillis);
					if (!span.isNoop()){
						span.tag("redis.op", methodName);
						span.tag("lc", "springDataLettuce");
						// For a get with exactly one non-null argument, the key is tagged: a
						// byte[] key is decoded with the platform default charset, and any other
						// key through toString.
						if ("get".equals(methodName) && invocation.getArguments() != null && invocation.getArguments().length == 1 && invocation.getArguments()[0] != null){
							Object obj = invocation.getArguments()[0];
							if (obj instanceof byte[]){
								span.tag("redis.key", new String((byte[])obj));
							}else{
								span.tag("redis.key", obj.toString());
							}
						}
						if (throwable != null){
							Tags.ERROR.tag((Throwable) throwable, span);
						}
					}
					span.finish();
				}
			});

			// The original future is returned unwrapped, so callers see the same result and
			// completion.
			return future;
		}
	}

	private Object interceptorRedisMethods(MethodInvocation invocation) throws Throwable{
		String methodName = invocation.getMethod().getName();

		// Identity methods on the proxied connection run untraced.
		if (methodName.equals("toString")
				||methodName.equals("hashCode")
				||methodName.equals("equals")){
			return invocation.proceed();
		}

		Span span = tracer.nextSpan().name("redis" + ":/" + methodName).kind(Span.Kind.CLIENT).remoteServiceName("redis").start();
		try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
			if (!span.isNoop()){
				span.tag("redis.op", methodName);
				span.tag("lc", "springDataLettuce");
				if ("get".equals(methodName) && invocation.getArguments() != null && invocation.getArguments().length == 1 && invocation.getArguments()[0] != null){
					Object obj = invocation.getArguments()[0];
					if (obj instanceof byte[]){
						span.tag("redis.key", new String((byte[])obj));
					}else{
						span.tag("redis.key", obj.toString());
					}
				}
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
