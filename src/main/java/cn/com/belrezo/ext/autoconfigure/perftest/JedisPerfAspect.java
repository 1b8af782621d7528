package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestContext;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

/**
 * Jedis切面
 */
@Aspect
public class JedisPerfAspect {

    private static final List<String> notInterceptorConectionMethodList = ImmutableList.<String>builder()
            .add("get")
            .add("hGet")
            .add("hGetAll")
            .add("hMGet")
            .add("mGet")
            .add("hLen")
            .add("lLen")
            .add("strLen")
            .add("bitCount")
            .add("zCount")
            .add("scan")
            .add("hScan")
            .add("sScan")
            .add("zScan")
            .add("keys")
            .add("hKeys")
            .build()
            .asList();

    private static final Logger logger = LoggerFactory.getLogger(JedisPerfAspect.class);

    /**
     * key=host+port, Jedis影子库数据源
     */
    public static ConcurrentHashMap<String, JedisConnectionFactory> shadeDataSource = new ConcurrentHashMap<>();

    //场景影子连接
    private final TransmittableThreadLocal<RedisConnection> shadeConnection = new TransmittableThreadLocal<>();

    private volatile Class<?> lastJedisConnectionProxyClass;

    /**
     * @see org.springframework.data.redis.connection.jedis.JedisConnectionFactory
     */
    @Around("execution(* org.springframework.data.redis.connection.jedis.JedisConnectionFactory.getConnection(..))")
    public Object springDataConnectionJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        if ("getConnection".equals(methodName)) {
            JedisConnectionFactory jedisConnectionFactory = (JedisConnectionFactory) joinPoint.getTarget();
            JedisConnection connection = (JedisConnection) joinPoint.proceed();

            ProxyFactory factory = new ProxyFactory();
            JedisConnectionMethodInterceptor connectionInterceptor = new JedisConnectionMethodInterceptor();
            factory.addAdvice(connectionInterceptor);
            factory.setTarget(connection);
            JedisConnection newConnection = (JedisConnection) factory.getProxy();

            // Every proxy built here should share one generated class; a different class means the
            // proxy classes were produced more than once, which is logged but does not stop the
            // call.
            if (lastJedisConnectionProxyClass != null && lastJedisConnectionProxyClass != newConnection.getClass()) {
                logger.error("JedisConnectionProxyClass is not same，this is spring's bug,please upgrade spring-boot's version to 1.3.8.RELEASE or higher! {},{},{},{}",
                        this.getClass().getClassLoader(),
                        newConnection.getClass().getClassLoader(),
                        lastJedisConnectionProxyClass,
                        newConnection.getClass());
            }

            lastJedisConnectionProxyClass = newConnection.getClass();

            //当前暂未不是压测流量，则直接返回普通的性能代理
            if (!PerfTestContext.isCurrentInPerfTestMode()) {
                // Outside perf-test mode the proxy is still returned, because the mode is checked
                // again on each method call.
                return newConnection;
            }

            //如果是压测流量，则返回改造后的影子库代理
            //生成影子库性能代理
            String dbKey = jedisConnectionFactory.getHostName() + jedisConnectionFactory.getPort();
            // containsKey and put are separate steps, so two threads can both build a factory for
            // the same key; the later put wins and the other factory is dropped.
            if (!shadeDataSource.containsKey(dbKey)) {
                JedisConnectionFactory shadeConnectionFactory = new JedisConnectionFactory();
                // The copy takes the settings of the original factory but its shard info (unset
                // unless given, and then refused by the setter), then afterPropertiesSet
                // initialises it before the database is set to PERFDB_INDEX.
                BeanUtils.copyProperties(jedisConnectionFactory, shadeConnectionFactory, "shardInfo");
                shadeConnectionFactory.afterPropertiesSet();
                shadeConnectionFactory.setDatabase(JedisMethodInterceptor.PERFDB_INDEX);

                shadeDataSource.put(dbKey, shadeConnectionFactory);
            }
            // A new shadow connection is stored for the current thread context on each perf-test
            // call and replaces the one stored before; each shadow connection is closed together
            // with the connection it belongs to.
            connectionInterceptor.shadow = shadeDataSource.get(dbKey).getConnection();
            shadeConnection.set(connectionInterceptor.shadow);

            return newConnection;
        }
        return joinPoint.proceed();
    }

    private class JedisConnectionMethodInterceptor implements MethodInterceptor {

        private RedisConnection shadow;

        JedisConnectionMethodInterceptor() {
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            if (methodName.equals("close") && shadow != null) {
                RedisConnection closing = shadow;
                shadow = null;
                try {
                    return invocation.proceed();
                } finally {
                    closing.close();
                    if (shadeConnection.get() == closing) {
                        shadeConnection.remove();
                    }
                }
            }
            // Lifecycle calls always go to the real connection; closing also closes the shadow
            // connection. Pipeline calls go to the real one outside perf-test mode, and to the
            // shadow one, which takes the writes, in perf-test mode.
            if ((!PerfTestContext.isCurrentInPerfTestMode() && (methodName.equals("isPipelined") || methodName.equals("openPipeline") || methodName.equals("closePipeline")))
                    || methodName.equals("isQueueing") || methodName.equals("isClosed") || methodName.equals("close")) {
                return invocation.proceed();
            }

            // The raw Jedis is wrapped so that callers who bypass the connection API still get
            // database switching.
            if (methodName.equals("getNativeConnection")) {
                Object nativeConnection = invocation.proceed();

                ProxyFactory factory = new ProxyFactory();
                factory.addAdvice(new JedisMethodInterceptor());
                factory.setTarget(nativeConnection);
                Object newNativeConnection = factory.getProxy();
                return newNativeConnection;
            }

            if (shadow != null) {
                shadeConnection.set(shadow);
            }
            return interceptorRedisConnectionMethods(invocation);
        }
    }

    /**
     * 给Jedis的连接代理方法插入功能代码！！！
     */
    private Object interceptorRedisConnectionMethods(MethodInvocation invocation) throws Throwable {
        String methodName = invocation.getMethod().getName();
        if (methodName.equals("toString") || methodName.equals("hashCode") || methodName.equals("equals")) {
            return invocation.proceed();
        }

        Object value = null;
        RedisConnection shadow = shadeConnection.get();
        // Methods that are not in the list, and while the shadow connection is pipelined all
        // methods, are invoked reflectively on the shadow connection; its exceptions are passed on
        // unwrapped. If no shadow connection was stored in this context, the target is null.
        if (PerfTestContext.isCurrentInPerfTestMode() && (!notInterceptorConectionMethodList.contains(methodName) || (shadow != null && shadow.isPipelined()))) {
            value = AopUtils.invokeJoinpointUsingReflection(shadow, invocation.getMethod(), invocation.getArguments());
        } else {
            value = invocation.proceed();
        }
        return value;
    }
}
