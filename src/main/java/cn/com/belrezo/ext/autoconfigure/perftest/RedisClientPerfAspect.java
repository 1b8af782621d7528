/*
 * Wraps each Jedis connection returned by RedisClient.getResource in a Spring AOP proxy advised by
 * JedisMethodInterceptor, and returns that proxy to the caller in place of the raw connection.
 * Each time it builds a proxy, it compares the proxy's class with the one built before and logs an
 * error when they differ. It also marks the current context as a perf-test context when
 * PerfTestContext reports perf-test mode. A static, concurrently shared map of shadow Redis
 * connection factories is kept alongside.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestContext;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.Jedis;

@Aspect
public class RedisClientPerfAspect {

    /**
     * Fixed, unmodifiable list of read and scan style Redis command names.
     */
    private static final List<String> notInterceptorMethodList = ImmutableList.<String>builder()
            .add("get").add("hGet").add("hGetAll").add("hMGet").add("mGet").add("hLen").add("lLen").add("strLen").add("bitCount")
            .add("zCount").add("scan").add("hScan").add("sScan").add("zScan").add("keys").add("hKeys")
            .build().asList();

    private final static Logger logger = LoggerFactory.getLogger(RedisClientPerfAspect.class);

    /**
     * 影子表Redis连接工厂
     */
    public static ConcurrentHashMap<String, JedisConnectionFactory> shadeDataSource = new ConcurrentHashMap<String, JedisConnectionFactory>();

    /**
     * TransmittableThreadLocal passes the value on to tasks run through TTL-wrapped executors as
     * well as to the current thread.
     */
    private final TransmittableThreadLocal<Boolean> isPerf = new TransmittableThreadLocal<>();

    @Around("execution(* cn.com.talrevex.wolf.redis.RedisClient.getResource(..))")
    public Object redisClientJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        // Only getResource results are wrapped; any other matched call proceeds unchanged.
        if ("getResource".equals(methodName)) {
            // The cast throws ClassCastException if the resource is not a Jedis.
            final Jedis jedis = Jedis.class.cast(joinPoint.proceed());
            final ProxyFactory factory = new ProxyFactory();
            factory.addAdvice(new JedisMethodInterceptor());
            factory.setTarget(jedis);
            final Jedis newConnection = Jedis.class.cast(factory.getProxy());

            // Skipped on the first call, while no proxy class has been recorded yet.
            if (lastJedisConnectionProxyClass != null && lastJedisConnectionProxyClass != newConnection.getClass()) {
                logger.error("JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
                        getClass().getClassLoader(), newConnection.getClass().getClassLoader(), lastJedisConnectionProxyClass, newConnection.getClass());
            }
            // Volatile, so the last writer's class is what the next comparison sees.
            lastJedisConnectionProxyClass = newConnection.getClass();

            // Only a perf-test thread sets the flag, and isPerf is never reset to false here.
            if (PerfTestContext.isCurrentInPerfTestMode()) {
                isPerf.set(true);
            }
            return newConnection;
        } else {
            return joinPoint.proceed();
        }
    }

    /**
     * 记录上一次生成的Jedis代理类，代理类不一致时输出错误日志
     */
    private volatile Class<?> lastJedisConnectionProxyClass;

}
