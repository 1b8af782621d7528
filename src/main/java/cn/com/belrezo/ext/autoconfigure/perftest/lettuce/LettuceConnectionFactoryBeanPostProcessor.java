/*
 * Wraps each LettuceConnectionFactory bean in a proxy paired with a second, pooled factory for
 * perf-test traffic. That factory points to the same host, port and password but uses the next
 * database index. Before initialization the bean is replaced by a Spring AOP proxy whose
 * interceptor forwards afterPropertiesSet and destroy to both factories. Every other call goes to
 * the perf-test factory when the current thread is in perf-test mode, and to the original
 * otherwise.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.lettuce;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import io.lettuce.core.resource.DefaultClientResources;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;

/**
 * 为 LettuceConnectionFactory 创建压测用的实例，压测请求转发到该实例
 *
 */
public class LettuceConnectionFactoryBeanPostProcessor implements SpecifiedBeanPostProcessor<LettuceConnectionFactory> {

    @Override
    public Class<LettuceConnectionFactory> getBeanType() {
        return LettuceConnectionFactory.class;
    }

    @Override
    public Object postProcessBeforeInitialization(LettuceConnectionFactory bean, String beanName) throws BeansException {
        LettuceConnectionFactory normalBean = bean;
        LettuceConnectionFactory perfTestBean = getPerfTestBean(normalBean);
        // Overrides the database copied into the standalone configuration: an application on
        // database 0 sends perf-test commands to database 1.
        perfTestBean.setDatabase(normalBean.getDatabase() + 1);
        // Calls made on the returned proxy, including afterPropertiesSet and destroy, go through
        // the interceptor below.
        ProxyFactory factory = new ProxyFactory();
        factory.setTarget(normalBean);
        factory.addAdvice(new LettuceConnectionFactoryMethodInterceptor(normalBean, perfTestBean));
        return (LettuceConnectionFactory) factory.getProxy();
    }

    private LettuceConnectionFactory getPerfTestBean(LettuceConnectionFactory normalBean) {
        RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
        config.setHostName(normalBean.getHostName());
        config.setPort(normalBean.getPort());
        config.setPassword(RedisPassword.of(normalBean.getPassword()));
        config.setDatabase(normalBean.getDatabase());
        // The perf-test factory gets its own client resources instead of sharing the
        // application's.
        DefaultClientResources clientResources = DefaultClientResources.create();
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        // A small fixed pool: up to 8 connections, at least 1 idle, borrowers wait at most 100 ms,
        // and idle connections are tested every 3 minutes (3 * 60 * 1000 = 180000 ms).
        poolConfig.setMaxTotal(8);
        poolConfig.setMinIdle(1);
        poolConfig.setMaxIdle(8);
        poolConfig.setMaxWaitMillis(100);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setTimeBetweenEvictionRunsMillis(3 * 60 * 1000L);
        LettucePoolingClientConfiguration lettucePoolingClientConfiguration = LettucePoolingClientConfiguration.builder()
                .poolConfig(poolConfig)
                .clientResources(clientResources)
                .commandTimeout(normalBean.getClientConfiguration().getCommandTimeout())
                .shutdownTimeout(normalBean.getClientConfiguration().getShutdownTimeout())
                .build();
        CustomLettuceConnectionFactory perfTestBean = new CustomLettuceConnectionFactory(config, lettucePoolingClientConfiguration);
        // Copies behaviour flags that the standalone and pool configurations do not carry.
        perfTestBean.setConvertPipelineAndTxResults(normalBean.getConvertPipelineAndTxResults());
        perfTestBean.setShareNativeConnection(normalBean.getShareNativeConnection());
        perfTestBean.setValidateConnection(normalBean.getValidateConnection());
        return perfTestBean;
    }

    @Override
    public Object postProcessAfterInitialization(LettuceConnectionFactory bean, String beanName) throws BeansException {
        // No work is done after initialization; the proxy was already returned before it.
        return bean;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    private class LettuceConnectionFactoryMethodInterceptor implements MethodInterceptor {

        private LettuceConnectionFactory normalBean;
        private LettuceConnectionFactory perfTestBean;

        LettuceConnectionFactoryMethodInterceptor(LettuceConnectionFactory normalBean, LettuceConnectionFactory perfTestBean) {
            this.normalBean = normalBean;
            this.perfTestBean = perfTestBean;
        }

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            String methodName=invocation.getMethod().getName();
            // Lifecycle calls run on both factories in every mode, the perf-test one first, so the
            // perf-test factory is started and shut down along with the application one.
            if (methodName.equals("afterPropertiesSet")) {
                perfTestBean.afterPropertiesSet();
                return invocation.proceed();
            } else if (methodName.equals("destroy")) {
                perfTestBean.destroy();
                return invocation.proceed();
            }

            if (!InternalPerfTestContext.isCurrentInPerfTestMode()) {
                return invocation.proceed();
            }
            // The same method and arguments are invoked reflectively on the perf-test factory, so
            // any connection it returns comes from its pool and database.
            return AopUtils.invokeJoinpointUsingReflection(perfTestBean, invocation.getMethod(), invocation.getArguments());
        }
    }
}
