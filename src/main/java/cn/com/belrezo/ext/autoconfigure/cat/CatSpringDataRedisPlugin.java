/*
 * Intercepts JedisConnectionFactory.getConnection and returns a Spring AOP proxy around the
 * connection it yields. Commands issued later on that connection therefore pass through
 * RedisConnectionMethodInterceptor. That interceptor opens a Cache.Redis transaction per command,
 * logs an extra event when get returns null, records errors, and completes the transaction in
 * finally whether the command succeeds or fails.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.data.redis.connection.RedisConnection;

/**
 * 代理 JedisConnectionFactory 给出的连接，把连接上的每次 redis 命令记为 cat "Cache.Redis" transaction；
 * get 命中为空时另记一个 "get:missed" 事件
 */
@Aspect
public class CatSpringDataRedisPlugin {

    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataRedisJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        // When CAT is off, the raw connection is returned and no proxy is built. Commands on that
        // connection then stay unrecorded even if CAT is switched on while it lives.
        if (!CatUtils.isCatEnabled()) {
            return joinPoint.proceed();
        }
        RedisConnection connection = (RedisConnection) joinPoint.proceed();
        ProxyFactory factory = new ProxyFactory();
        factory.setTarget(connection);
        factory.addAdvice(new RedisConnectionMethodInterceptor());
        return factory.getProxy();
    }

    private static class RedisConnectionMethodInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            // Pipeline and lifecycle calls, the Object methods, and the accessors whose names end
            // in Commands all pass through without a transaction, so only the command calls
            // themselves are counted.
            if (methodName.equals("isPipelined") || methodName.equals("openPipeline")
                    || methodName.equals("isQueueing") || methodName.equals("isClosed")
                    || methodName.equals("close") || methodName.equals("closePipeline")
                    || methodName.equals("getNativeConnection") || methodName.endsWith("Commands")
                    || methodName.equals("toString") || methodName.equals("hashCode") || methodName.equals("equals")) {
                return invocation.proceed();
            }
            Transaction transaction = Cat.newTransaction("Cache.Redis", methodName);
            try {
                Object value = invocation.proceed();
                // A null from get means no value came back. For example, get on an absent key logs
                // the event get:missed in addition to the successful transaction.
                if (value == null && "get".equals(methodName)) {
                    Cat.logEvent("Cache.Redis", methodName + ":missed");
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
}
