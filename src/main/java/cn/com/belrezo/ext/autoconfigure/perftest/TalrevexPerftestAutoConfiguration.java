/*
 * Wires perf-test support into a Spring Boot application once the classpath resource
 * autoconfig/perftest.properties exists, and every nested configuration repeats that check. Two
 * beans need only the resource: a discovery metadata flag, and a PerfTestFootMarker when an
 * EtcdKVClientDelegate bean exists. The rest also need PerfTestEnvCondition. In that case they add
 * the scene id to discovery metadata and register servlet or reactive foot filters. They also
 * install post-processors, aspects and interceptors aimed at DataSource, Redis (wolf RedisClient,
 * Jedis, Lettuce), Apache HttpClient and Eureka/Hazelcast beans. Startup is stopped in init when
 * the no-agent system property is set.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataRegister;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestEnvCondition;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestProperties;
import cn.com.belrezo.ext.autoconfigure.perftest.datasource.PerfTestDataSourcePostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.datasource.PerfTestRoutingDataSource;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestFootFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.ReactivePerfTestFootFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.hazelcast.PerfTestEurekaHazelcastGroupKey;
import cn.com.belrezo.ext.autoconfigure.perftest.hazelcast.PerfTestHazelcastEurekaInstanceConfigBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.httpclient.PerfTestHttpAsyncClientBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.httpclient.PerfTestHttpClientBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.redis.lettuce.LettuceConnectionFactoryBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.lettuce.LettuceConnectionFactoryMethodInterceptor;

import com.hazelcast.core.HazelcastInstance;
import com.netflix.appinfo.EurekaInstanceConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.HttpAsyncClient;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import redis.clients.jedis.Jedis;

/**
 * proxyTargetClass=true makes Spring build CGLIB subclass proxies for advised beans, so any aspect
 * registered below can also advise beans that are injected by their concrete class rather than by
 * an interface.
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@EnableConfigurationProperties(PerfTestProperties.class)
@ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
public class TalrevexPerftestAutoConfiguration {

    /**
     * Runs once after this configuration bean is constructed. Only the exact, case-sensitive value
     * "true" of the system property talrevex.noagent trips the check, and an absent property
     * defaults to "false". The exception aborts context refresh, so the application cannot start
     * with this starter while the agent is switched off.
     */
    @PostConstruct
    public void init(){
        //配置项 “-Dduiba.noagent=true” 表示关闭了javaagent，此时走到这里说明引入了spring-boot-starter-perftest，警告用户
        if ("true".equals(System.getProperty("talrevex.noagent", "false"))) {
            throw new IllegalStateException("当关闭javaagent时禁止引入spring-boot-starter-perftest包, 如需开启压测支持，请开启javaagent，否则压测时可能会导致干扰生产数据。");
        }
    }

    /**
     * 自动将压测相关资源汇报到etcd上
     */
    @Configuration
    @ConditionalOnBean(EtcdKVClientDelegate.class)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestFootMarkerConfiguration {

        /**
         * Not gated by PerfTestEnvCondition, so the marker is also built outside a perf-test
         * environment, provided an EtcdKVClientDelegate bean is already defined.
         */
        @Bean
        public PerfTestFootMarker newPerfTestFootMarker(EtcdKVClientDelegate etcdKVClientDelegate) {
            return new PerfTestFootMarker(etcdKVClientDelegate);
        }

    }

    /**
     * 往注册信息上增加一个标记位，表示这个应用是支持压测逻辑的
     */
    @Bean
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    public DiscoveryMetadataRegister perftestSupportDiscoveryMetadataRegister() {
        // Not gated by PerfTestEnvCondition: every application that has the resource adds the
        // value "1", whether or not it is currently running in a perf-test scene.
        return (appMetadata) -> {
            appMetadata.put("isPerfTestSupportted", "1");
        };
    }

    /**
     * 往注册信息中增加压测相关标记
     */
    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnClass(EurekaInstanceConfig.class)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestDiscoveryMetadataRegisterConfiguration {

        @Bean
        public DiscoveryMetadataRegister perftestDiscoveryMetadataRegister() {
            // The same scene id goes under two keys, talrevex.new.perf.scene.id and
            // talrevex.perf.scene.id. PerfTestUtils.getSceneId() is called each time the lambda
            // runs, not once when the bean is created.
            return (appMetadata) -> {
                appMetadata.put("talrevex.new.perf.scene.id", PerfTestUtils.getSceneId());
                appMetadata.put("talrevex.perf.scene.id", PerfTestUtils.getSceneId());
            };
        }

    }

    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({EurekaInstanceConfig.class, HazelcastInstance.class})
    static class PerfTestHazelcastEurekaInstanceConfigBeanPostProcessorConfiguration {

        @Bean
        public PerfTestEurekaHazelcastGroupKey perfTestEurekaHazelcastGroupKey() {
            // Unlike the metadata lambda, the scene id here is read once at bean creation and
            // stays fixed in the group key for the life of the context.
            String sceneId = PerfTestUtils.getSceneId();
            PerfTestEurekaHazelcastGroupKey perfTestEurekaHazelcastGroupKey = new PerfTestEurekaHazelcastGroupKey(sceneId);
            return perfTestEurekaHazelcastGroupKey;
        }

        // Declared static so Spring can create the post-processor without first instantiating this
        // configuration class, which lets it be registered before ordinary beans such as
        // EurekaInstanceConfig are created.
        @Bean
        public static PerfTestHazelcastEurekaInstanceConfigBeanPostProcessor perfTestHazelcastEurekaInstanceConfigBeanPostProcessor() {
            return new PerfTestHazelcastEurekaInstanceConfigBeanPostProcessor();
        }

    }

    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestFilterConfigurationServlet {

        @Bean
        public PerfTestFootFilter perfTestFootFilter() {
            return new PerfTestFootFilter();
        }

        @Bean
        public FilterRegistrationBean<PerfTestFootFilter> perfTestFootFilterConfigurer(PerfTestFootFilter perfTestFootFilter) {
            //注册压测标记的filter，拦截所有请求
            FilterRegistrationBean<PerfTestFootFilter> registrationBean = new FilterRegistrationBean<>();
            registrationBean.setFilter(perfTestFootFilter);
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // Only REQUEST dispatches reach the filter, so forward, include, error and async
            // dispatches of an already-filtered request do not pass through it again.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Integer.MAX_VALUE is the lowest precedence, so this filter sits after every
            // registered filter with a smaller order value.
            registrationBean.setOrder(Integer.MAX_VALUE);
            return registrationBean;
        }

    }

    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestFilterConfigurationReactive {

        @Bean
        public ReactivePerfTestFootFilter reactivePerfTestFootFilter() {
            return new ReactivePerfTestFootFilter();
        }

    }

    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnClass(AbstractRoutingDataSource.class)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestDataSourceConfiguration {

        @Resource
        private ApplicationContext applicationContext;

        /**
         * Spring Cloud publishes EnvironmentChangeEvent when properties change. Each
         * PerfTestRoutingDataSource is looked up at event time rather than injected, and the event
         * is passed on to it. With no such beans the map is empty and the handler does nothing.
         */
        @EventListener(EnvironmentChangeEvent.class)
        public void onEnvironmentChange(EnvironmentChangeEvent event) {
            Map<String, PerfTestRoutingDataSource> map = applicationContext.getBeansOfType(PerfTestRoutingDataSource.class);
            map.values().forEach(perfTestRoutingDataSource -> perfTestRoutingDataSource.onEnvironmentChange(event));
        }

        /**
         * Static so the post-processor is registered before DataSource beans are created, without
         * instantiating this configuration class and its injected ApplicationContext early.
         */
        @Bean
        public static SpecifiedBeanPostProcessor<DataSource> perfTestDataSourcePostProcessor() {
            return new PerfTestDataSourcePostProcessor();
        }

    }

    /**
     * Needs both the wolf RedisClient class and a bean of that type. ConditionalOnBean only sees
     * bean definitions registered before this configuration is evaluated.
     */
    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnClass({cn.com.talrevex.wolf.redis.RedisClient.class, Jedis.class, Aspect.class})
    @ConditionalOnBean(cn.com.talrevex.wolf.redis.RedisClient.class)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestRedisCachePluginConfiguration {

        @Bean
        public RedisClientPerfAspect newPerfTestRedisCachePlugin() {
            return new RedisClientPerfAspect();
        }

    }

    /**
     * Unlike the wolf RedisClient case, only the classes are required, not a
     * JedisConnectionFactory bean, so the aspect is created whenever the listed classes are on the
     * classpath.
     */
    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnClass({JedisConnectionFactory.class, Jedis.class, Aspect.class})
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestSpringDataRedisPluginConfiguration {

        @Bean
        public JedisPerfAspect newPerfTestSpringDataRedisPlugin() {
            return new JedisPerfAspect();
        }

    }

    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnClass({LettuceConnectionFactory.class, io.lettuce.core.RedisClient.class, Aspect.class})
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestSpringDataLettucePluginConfiguration {

        // Static for the same reason as the other post-processors: it must be registered before
        // LettuceConnectionFactory beans are created. Named as PerfTestAutoConfiguration's, whose
        // place it takes on a perf-test host.
        @Bean
        public static LettuceConnectionFactoryBeanPostProcessor lettuceConnectionFactoryBeanPostProcessor(){
            return new LettuceConnectionFactoryBeanPostProcessor();
        }

        @Bean
        public LettuceConnectionFactoryMethodInterceptor newLettuceConnectionFactoryMethodInterceptor(){
            return new LettuceConnectionFactoryMethodInterceptor();
        }

    }


    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnClass(HttpClient.class)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestHttpClientBeanPostProcessorConfiguration {

        /**
         * The class condition checks only the HttpClient interface, while the post-processor is
         * typed for CloseableHttpClient. It is static for the same early-registration reason as
         * the DataSource post-processor.
         */
        @Bean
        public static SpecifiedBeanPostProcessor<CloseableHttpClient> perfTestHttpClientBeanPostProcessor() {
            return new PerfTestHttpClientBeanPostProcessor();
        }

    }

    @Configuration
    @Conditional(PerfTestEnvCondition.class)
    @ConditionalOnClass(HttpAsyncClient.class)
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    static class PerfTestHttpAsyncClientBeanPostProcessorConfiguration {

        /**
         * Mirrors the synchronous client setup: the condition checks HttpAsyncClient, while the
         * processor targets CloseableHttpAsyncClient and is static so it is registered early.
         */
        @Bean
        public static SpecifiedBeanPostProcessor<CloseableHttpAsyncClient> perfTestHttpAsyncClientBeanPostProcessor() {
            return new PerfTestHttpAsyncClientBeanPostProcessor();
        }

    }

}
