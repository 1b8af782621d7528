/*
 * Advice for a Jedis pool. Each Jedis that getResource returns is wrapped in a proxy advised by
 * JedisMethodInterceptor, so commands on pooled connections switch database under perf-test
 * traffic. Calls to any other pool method proceed unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;

import redis.clients.jedis.Jedis;

/**
 * @see redis.clients.jedis.JedisPool#getResource()
 * <p>
 * springdata jedis使用方式 getConnection#getNativeConnection
 *
 * @see org.springframework.data.redis.connection.jedis.JedisConnectionFactory#getConnection()
 * @see org.springframework.data.redis.connection.jedis.JedisConnection#getNativeConnection()
 */
public class JedisPoolInterceptor implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(JedisPoolInterceptor.class);

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        if (methodName.equals("getResource")) {
            Jedis jedis = (Jedis) invocation.proceed();

            // Each getResource call builds a new proxy and interceptor around the Jedis just
            // borrowed, and the caller receives that proxy instead of the raw instance.
            ProxyFactory factory = new ProxyFactory();
            factory.addAdvice(new JedisMethodInterceptor());
            factory.setTarget(jedis);
            Object newJedis = factory.getProxy();
            return newJedis;
        }
        return invocation.proceed();
    }
}
