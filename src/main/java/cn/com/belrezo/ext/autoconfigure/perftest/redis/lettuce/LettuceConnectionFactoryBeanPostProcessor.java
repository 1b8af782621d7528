/*
 * Gives each bean whose class is exactly LettuceConnectionFactory a twin on the same host and port
 * but the next database index. The bean is replaced by a proxy that sends calls to the twin while
 * PerfTestUtils.isPerfTestEnv() is true. Twins live in a static map keyed by the original, so the
 * destruction callback can find each one, shut down its client resources and destroy it. The
 * proxy's afterPropertiesSet initializes the twin first, then the original.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.redis.lettuce;

import cn.com.talrevex.boot.perftest.PerfTestUtils;

import io.lettuce.core.resource.DefaultClientResources;

import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;

/**
 * @description 创建一个独立的 LettuceConnectionFactory 给压测环境单独使用，使用redis数据库偏移+1，
 */
public class LettuceConnectionFactoryBeanPostProcessor implements DestructionAwareBeanPostProcessor {

    private static final Map<LettuceConnectionFactory, LettuceConnectionFactory> LETTUCE_CONNECTION_FACTORY_BEAN_MAP = new HashMap<>();

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        // The registered bean is the proxy built below, whose class is not
        // LettuceConnectionFactory; unwrapping it lets the exact-class check and the map lookup
        // match.
        Object target = AopProxyUtils.getSingletonTarget(bean);
        if (target != null) {
            bean = target;
        }
        if (bean.getClass() == LettuceConnectionFactory.class) {
            LettuceConnectionFactory perfTestBean = LETTUCE_CONNECTION_FACTORY_BEAN_MAP.get(bean);
            if (perfTestBean == null) {
                return;
            }
            // The entry is removed before shutdown; if shutdown fails, the exception is rethrown
            // wrapped and destroy() is not called.
            LETTUCE_CONNECTION_FACTORY_BEAN_MAP.remove(bean);
            try {
                // get() blocks until the twin's own client resources have finished shutting down.
                perfTestBean.getClientResources().shutdown().get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            perfTestBean.destroy();
        }
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Exact-class test: any subclass of LettuceConnectionFactory is returned as is.
        if (bean.getClass() == LettuceConnectionFactory.class) {
            LettuceConnectionFactory normalBean = (LettuceConnectionFactory) bean;
            LettuceConnectionFactory perfTestBean = getPerfTestBean(normalBean);
            // Overrides the database copied in getPerfTestBean: an original on database 0 gets a
            // twin on 1, and one on 3 gets 4.
            perfTestBean.setDatabase(normalBean.getDatabase() + 1);
            LETTUCE_CONNECTION_FACTORY_BEAN_MAP.put(normalBean, perfTestBean);
            ProxyFactory factory = new ProxyFactory();
            factory.setTarget(normalBean);
            factory.addAdvice(new LettuceConnectionFactoryMethodInterceptor(normalBean, perfTestBean));
            // No interfaces are added, so the proxy subclasses the factory class and still fits
            // where a LettuceConnectionFactory is injected.
            return factory.getProxy();
        }
        return bean;
    }

    private LettuceConnectionFactory getPerfTestBean(LettuceConnectionFactory normalBean) {
        //standalone config
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
        // Only host, port, password and database are copied, and into a standalone configuration.
        config.setHostName(normalBean.getHostName());
        config.setPort(normalBean.getPort());
        config.setPassword(RedisPassword.of(normalBean.getPassword()));
        config.setDatabase(normalBean.getDatabase());

        //client resources
        DefaultClientResources clientResources = DefaultClientResources.create();

        //config pool
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        // Fixed pool: up to 8 connections, at least 1 kept idle, borrows wait at most 100 ms, and
        // idle connections are tested by an eviction run every 180000 ms (3 minutes).
        poolConfig.setMaxTotal(8);
        poolConfig.setMinIdle(1);
        poolConfig.setMaxIdle(8);
        poolConfig.setMaxWaitMillis(100);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setTimeBetweenEvictionRunsMillis(180000);

        //config connection
        LettucePoolingClientConfiguration lettucePoolingClientConfiguration = LettucePoolingClientConfiguration
                .builder()
                .poolConfig(poolConfig)
                .clientResources(clientResources)
                .commandTimeout(normalBean.getClientConfiguration().getCommandTimeout())
                .shutdownTimeout(normalBean.getClientConfiguration().getShutdownTimeout())
                .build();

        // Command and shutdown timeouts come from the original's client configuration; pool
        // settings do not.
        CustomLettuceConnectionFactory perfTestBean = new CustomLettuceConnectionFactory(config, lettucePoolingClientConfiguration);

        //other config
        perfTestBean.setConvertPipelineAndTxResults(normalBean.getConvertPipelineAndTxResults());
        perfTestBean.setShareNativeConnection(normalBean.getShareNativeConnection());
        perfTestBean.setValidateConnection(normalBean.getValidateConnection());

        return perfTestBean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Nothing to wrap here; the proxy was already returned before initialization.
        return bean;
    }

    private static class LettuceConnectionFactoryMethodInterceptor implements MethodInterceptor {

        private final LettuceConnectionFactory normalBean;
        private final LettuceConnectionFactory perfTestBean;

        LettuceConnectionFactoryMethodInterceptor(LettuceConnectionFactory normalBean,
                                                  LettuceConnectionFactory perfTestBean) {
            this.normalBean = normalBean;
            this.perfTestBean = perfTestBean;
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName = invocation.getMethod().getName();
            if (methodName.equals("afterPropertiesSet")) {
                perfTestBean.afterPropertiesSet();
                return invocation.proceed();
            }
            // Checked on every call, so one proxy switches between the two factories at runtime
            // without being rebuilt.
            if (!PerfTestUtils.isPerfTestEnv()) {
                return invocation.proceed();
            }
            // While in the perf-test environment, every other call goes reflectively to the twin.
            // Exceptions thrown by the twin are passed on unwrapped.
            return AopUtils.invokeJoinpointUsingReflection(perfTestBean, invocation.getMethod(), invocation.getArguments());
        }
    }

}
