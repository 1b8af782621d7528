/*
 * Wires the flow record and replay features into a Spring Boot application. RecordConfiguration,
 * active unless the talrevex.noagent system property is exactly "true", registers recording
 * plugins for RocketMQ, Redis, MyBatis, remote calls and Spring MVC, along with record endpoints,
 * a trace writer and a sampler. ReplayConfiguration also requires the replay environment; it
 * registers the matching replay plugins, endpoints, replayers and trace loader and writer. Both
 * attach their MyBatis plugin by post-processing SqlSessionFactory and SqlSessionTemplate beans,
 * and replay installs a JVM security manager on context refresh that limits sockets to hosts
 * ReplayContextHolder lets through. Outside both, a file component is built on a RestTemplate over
 * the shared HttpClient.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordResultBuilder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordTraceWriter;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordCustomizeFlowReplaySpanAspect;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordExcludeHandlerInterceptor;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordMybatisPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordRedisTemplatePlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordRemoteServicePlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordRocketMqProducerPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordSpringMvcFilter;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint.RecordMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint.RecordResultMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint.RecordStopMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler.PercentageBasedRecordSampler;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler.RecordSamplerProperties;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayResultBuilder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceLoader;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceReplayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceResultWriter;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayCustomizeFlowReplaySpanPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayMybatisPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayRedisTemplatePlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayRocketMqProducerPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplaySpringMvcFilter;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayResultMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayStopMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplaySysTimeMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.endpoint.ReplayTimeInitMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.ConcreateReplayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.RemoteServiceReplayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.Replayer;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.replayer.SpringMvcReplayer;
import cn.com.belrezo.ext.autoconfigure.security.BaseSecurityManager;

import com.google.common.collect.Lists;

import java.security.Permission;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.HttpClient;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.client.loadbalancer.RestTemplateCustomizer;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 流量回放自动装配类
 */
@Configuration
@Lazy
public class FlowReplayAutoConfiguration {

    /**
     * 录制配置
     */
    @Configuration
    @Conditional(AgentNormalCondition.class)
    @EnableConfigurationProperties(RecordSamplerProperties.class)
    static class RecordConfiguration {

        /**
         * rocketmq生产端插件注册配置
         */
        @Configuration
        @ConditionalOnClass(DefaultMQProducer.class)
        protected static class RecordRocketMqProducerPluginConfiguration {

            /**
             * rocketmq生产端插件注册
             *
             * @return 生产端插件
             */
            @Bean
            public RecordRocketMqProducerPlugin recordRocketMqProducerPlugin() {
                // Registered only when the RocketMQ client's DefaultMQProducer is on the
                // classpath, so applications without RocketMQ never load the plugin class.
                return new RecordRocketMqProducerPlugin();
            }
        }

        /**
         * redisTemplate插件注册配置
         */
        @Configuration
        @ConditionalOnBean(RedisTemplate.class)
        protected static class RecordRedisTemplatePluginConfiguration {

            /**
             * redisTemplate插件注册
             *
             * @return redis模板插件
             */
            @Bean
            public RecordRedisTemplatePlugin recordRedisTemplatePlugin() {
                // Registered only if a RedisTemplate bean definition is already known when this
                // condition is evaluated, since @ConditionalOnBean depends on the order in which
                // bean definitions are registered.
                return new RecordRedisTemplatePlugin();
            }
        }

        /**
         * The bean name comes from the method, recordCustomizeFlowReplaySpanPlugin, not from the
         * aspect type, so lookups by name must use the method name.
         */
        @Bean
        public RecordCustomizeFlowReplaySpanAspect recordCustomizeFlowReplaySpanPlugin() {
            return new RecordCustomizeFlowReplaySpanAspect();
        }

        /**
         * Record endpoints and the result builder carry no web-application condition, unlike the
         * filter configuration below.
         */
        @Bean
        public RecordMvcEndpoint recordMvcEndpoint() {
            return new RecordMvcEndpoint();
        }

        @Bean
        public RecordStopMvcEndpoint recordStopMvcEndpoint() {
            return new RecordStopMvcEndpoint();
        }

        @Bean
        public RecordResultMvcEndpoint recordResultMvcEndpoint() {
            return new RecordResultMvcEndpoint();
        }

        @Bean
        public RecordResultBuilder recordResultBuilder() {
            return new RecordResultBuilder();
        }

        /**
         * 录制SpringMvc配置
         */
        @Configuration
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
        class RecordSpringMvcConfiguration {

            /**
             * The filter is a bean and is also handed to the registration below, which fixes its
             * URL patterns, dispatch types and order instead of relying on Spring Boot's default
             * registration of Filter beans.
             */
            @Bean
            public RecordSpringMvcFilter recordSpringMvcFilter() {
                return new RecordSpringMvcFilter();
            }

            @Bean
            public FilterRegistrationBean recordSpringMvcFilterConfigurer(RecordSpringMvcFilter recordSpringMvcFilter) {
                FilterRegistrationBean registrationBean = new FilterRegistrationBean();
                registrationBean.setFilter(recordSpringMvcFilter);

                List<String> urlPatterns = Lists.newArrayList();
                urlPatterns.add("/*");
                registrationBean.setUrlPatterns(urlPatterns);
                // Only the initial REQUEST dispatch is filtered; forward, include, error and async
                // dispatches of the same request pass by, so one request is not recorded twice.
                registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
                // Among registered filters lower values run earlier, so filters with negative
                // order see the request before this one.
                registrationBean.setOrder(0);
                return registrationBean;
            }
        }

        @Bean
        public RecordTraceWriter recordTraceWriter() {
            return new RecordTraceWriter();
        }

        @Configuration
        @ConditionalOnClass({Servlet.class, RecordExcludeHandlerInterceptor.class, InterceptorRegistry.class})
        @ConditionalOnWebApplication
        @Order(-100)
        public static class RecordExcludeHandlerInterceptorConfiguration extends WebMvcConfigurerAdapter {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // Created with new rather than taken from the container, so it receives no
                // dependency injection.
                RecordExcludeHandlerInterceptor interceptor = new RecordExcludeHandlerInterceptor();
                registry.addInterceptor(interceptor);
                super.addInterceptors(registry);
            }
        }

        /**
         * 录制远程调用插件注册配置
         */
        @Configuration
        static class FlowRecordAspectConfiguration {

            /**
             * 录制远程服务调用插件注册
             *
             * @return 远程服务插件
             */
            @Bean
            public RecordRemoteServicePlugin recordRemoteServicePlugin() {
                // Its nested configuration has no condition of its own, so the plugin is present
                // whenever the record configuration is.
                return new RecordRemoteServicePlugin();
            }
        }

        /**
         * 录制采样
         *
         * @return 基于百分比的采样器
         */
        @Bean
        @ConditionalOnMissingBean
        public PercentageBasedRecordSampler recordSampler() {
            // @ConditionalOnMissingBean without arguments checks the return type, so an
            // application-defined PercentageBasedRecordSampler replaces this one;
            // RecordSamplerProperties is bound by the enclosing configuration.
            return new PercentageBasedRecordSampler();
        }

        /**
         * Mybatis插件注册配置
         * <p>
         * 注册录制mybatis插件
         */
        @Configuration
        @ConditionalOnClass({SqlSessionTemplate.class, SqlSessionFactoryBean.class, SqlSessionFactory.class, RecordMybatisPlugin.class})
        public static class RecordMyBatisPostProcessorConfiguration {

            @Bean
            public RecordMybatisPlugin recordMybatisPlugin() {
                // The single plugin instance that the post processor below injects and adds to
                // each SqlSessionFactory it reaches.
                return new RecordMybatisPlugin();
            }

            // Static so Spring can create this post processor early without instantiating the
            // enclosing configuration class.
            @Bean
            public static SpecifiedBeanPostProcessor recordMyBatisPostProcessorConfigurer() {
                return new RecordMybatisBeanPostProcessor();
            }

        }

        /**
         * 注册录制Mybatis插件BeanPostProcessor
         */
        private static class RecordMybatisBeanPostProcessor implements SpecifiedBeanPostProcessor<Object> {

            @Resource
            private RecordMybatisPlugin recordMybatisPlugin;

            @Override
            public int getOrder() {
                // Order value -10, the same as the replay post processor.
                return -10;
            }

            @Override
            public Class<Object> getBeanType() {
                // Object is the widest type; narrowing to MyBatis beans happens inside
                // postProcessAfterInitialization.
                return Object.class;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                // Nothing is done before initialization; the plugin is attached only once the
                // factory or template is fully set up.
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                // A factory appears either directly as a SqlSessionFactory bean or behind a
                // SqlSessionTemplate, which holds the factory it was built with.
                SqlSessionFactory s = null;
                if (bean instanceof SqlSessionFactory) {
                    s = (SqlSessionFactory) bean;
                }
                if (bean instanceof SqlSessionTemplate) {
                    SqlSessionTemplate fb = (SqlSessionTemplate) bean;
                    s = fb.getSqlSessionFactory();
                }
                // Any other bean passes through unchanged.
                if (s == null) {
                    return bean;
                }
                addInterceptor(s);
                // The bean itself is returned, not a wrapper; only its factory's configuration
                // changes.
                return bean;
            }

            private void addInterceptor(SqlSessionFactory s) {
                // Example: a factory bean and a template built on it both arrive here with the
                // same factory; the first call adds the plugin, the second finds it and adds
                // nothing, so statements are not intercepted twice.
                boolean hasPlugin = false;
                // CollectionUtils.isEmpty treats null and empty alike, so a factory with no
                // interceptors skips the scan.
                if (!CollectionUtils.isEmpty(s.getConfiguration().getInterceptors())) {
                    for (Interceptor interceptor : s.getConfiguration().getInterceptors()) {
                        // Matches by type, not identity, so any RecordMybatisPlugin already
                        // present, even one added elsewhere, prevents another.
                        if (interceptor instanceof RecordMybatisPlugin) {
                            hasPlugin = true;
                            break;
                        }
                    }
                }

                if (!hasPlugin) {
                    // MyBatis applies the configured interceptors when it creates executors and
                    // statement handlers, so the plugin affects sessions opened after this point.
                    s.getConfiguration().addInterceptor(recordMybatisPlugin);
                }
            }
        }

    }

    /**
     * 回放配置
     */
    @Configuration
    @Conditional({ReplayCondition.class, AgentNormalCondition.class})
    static class ReplayConfiguration {
        /**
         * rocketmq生产端插件注册配置
         */
        @Configuration
        @ConditionalOnClass(DefaultMQProducer.class)
        protected static class ReplayRocketMqProducerPluginConfiguration {

            /**
             * rocketmq生产端插件注册
             *
             * @return 生产端插件
             */
            @Bean
            public ReplayRocketMqProducerPlugin replayRocketMqProducerPlugin() {
                // In a replay environment the record configuration is active as well, since it
                // needs only the agent condition; the replay plugins are registered alongside the
                // record ones under the same classpath and bean conditions.
                return new ReplayRocketMqProducerPlugin();
            }
        }

        /**
         * redisTemplate插件注册配置
         */
        @Configuration
        @ConditionalOnBean(RedisTemplate.class)
        protected static class ReplayRedisTemplatePluginConfiguration {

            /**
             * redisTemplate插件注册
             *
             * @return redis模板插件
             */
            @Bean
            public ReplayRedisTemplatePlugin replayRedisTemplatePlugin() {
                return new ReplayRedisTemplatePlugin();
            }
        }

        @Bean
        public ReplayCustomizeFlowReplaySpanPlugin replayCustomizeFlowReplaySpanPlugin() {
            return new ReplayCustomizeFlowReplaySpanPlugin();
        }

        @Bean
        public ReplayMvcEndpoint replayMvcEndpoint() {
            return new ReplayMvcEndpoint();
        }

        @Bean
        public ReplayStopMvcEndpoint replayStopMvcEndpoint() {
            return new ReplayStopMvcEndpoint();
        }

        @Bean
        public ReplaySysTimeMvcEndpoint replaySysTimeMvcEndpoint() {
            return new ReplaySysTimeMvcEndpoint();
        }

        @Bean
        public ReplayTimeInitMvcEndpoint replayTimeInitMvcEndpoint() {
            return new ReplayTimeInitMvcEndpoint();
        }

        @Bean
        public ReplayResultMvcEndpoint replayResultMvcEndpoint() {
            return new ReplayResultMvcEndpoint();
        }

        @Bean
        public ReplayTraceLoader replayTraceLoader() {
            return new ReplayTraceLoader();
        }

        @Bean
        public ReplayTraceReplayer replayTraceReplayer() {
            return new ReplayTraceReplayer();
        }

        @Bean
        public ReplayTraceResultWriter replayTraceResultWriter() {
            return new ReplayTraceResultWriter();
        }

        @Bean
        public ReplayResultBuilder replayResultBuilder() {
            return new ReplayResultBuilder();
        }

        @Configuration
        static class ReplayerConfiguration {

            @Bean
            public RemoteServiceReplayer remoteServiceReplayer() {
                return new RemoteServiceReplayer();
            }

            @Bean
            public SpringMvcReplayer springMvcReplayer() {
                return new SpringMvcReplayer();
            }

            /**
             * Registered as bean name replayer with declared type Replayer, backed by
             * ConcreateReplayer; the two replayers above are separate beans.
             */
            @Bean
            public Replayer replayer() {
                return new ConcreateReplayer();
            }
        }

        /**
         * 回放SpringMvc配置
         */
        @Configuration
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
        class ReplaySpringMvcConfiguration {

            @Bean
            public ReplaySpringMvcFilter replaySpringMvcFilter() {
                return new ReplaySpringMvcFilter();
            }

            /**
             * Same registration shape as the record filter: every path, REQUEST dispatch only,
             * order 0.
             */
            @Bean
            public FilterRegistrationBean replaySpringMvcFilterConfigurer(ReplaySpringMvcFilter replaySpringMvcFilter) {
                FilterRegistrationBean registrationBean = new FilterRegistrationBean();

                registrationBean.setFilter(replaySpringMvcFilter);
                List<String> urlPatterns = Lists.newArrayList();
                urlPatterns.add("/*");
                registrationBean.setUrlPatterns(urlPatterns);
                registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
                registrationBean.setOrder(0);
                return registrationBean;
            }
        }

        // Registered as a bean so Spring delivers ContextRefreshedEvent to it; it exists only
        // under the replay conditions, so the security manager is installed only in replay
        // environments.
        @Bean
        public TalrevexSecurityManagerConfiguar4ReplayApplicationListener talrevexSecurityManagerConfiguar4ReplayApplicationListener() {
            return new TalrevexSecurityManagerConfiguar4ReplayApplicationListener();
        }

        /**
         * 设置SercurityManager，回放时只允许访问ReplayContextHolder放行的host
         */
        static class TalrevexSecurityManagerConfiguar4ReplayApplicationListener implements ApplicationListener<ContextRefreshedEvent>, Ordered {

            private static final Logger log = LoggerFactory.getLogger(TalrevexSecurityManagerConfiguar4ReplayApplicationListener.class);

            /**
             * Guards against installing twice, as ContextRefreshedEvent can be published more than
             * once, for example when a child context refreshes and the event reaches parent
             * listeners; it is cleared only after a successful install, because failure exits the
             * JVM.
             */
            private boolean flag = true;

            @Override
            public void onApplicationEvent(ContextRefreshedEvent applicationStartedEvent) {
                if (!flag) {
                    return;
                }

                try {
                    // System.setSecurityManager replaces the JVM-wide manager, so the rules below
                    // apply to every thread and socket in the process, not just replayed requests.
                    System.setSecurityManager(new BaseSecurityManager() {
                        // Process execution is left unchecked, so commands may still run.
                        @Override
                        public void checkExec(String cmd) {

                        }

                        @Override
                        public void checkPermission(Permission perm) {
                            // Only the permission named setSecurityManager goes to
                            // BaseSecurityManager's check; every other permission is granted here,
                            // so file, property and reflection access stay unrestricted.
                            if ("setSecurityManager".equals(perm.getName())) {
                                super.checkPermission(perm);
                            }
                        }

                        @Override
                        public void checkAccept(String host, int port) {
                            // ReplayContextHolder decides per host; the port takes no part in the
                            // decision.
                            if (ReplayContextHolder.canHostPass(host)) {
                                return;
                            }

                            // The SecurityException surfaces in the code that tried to accept the
                            // connection, making that accept fail.
                            throw new SecurityException("Not allowed to accept to host:" + host + ",port:" + port);
                        }

                        @Override
                        public void checkConnect(String host, int port) {
                            if (ReplayContextHolder.canHostPass(host)) {
                                return;
                            }

                            // Example: connecting to a host ReplayContextHolder does not let
                            // through, on port 3306, fails with "Not allowed to connect to
                            // host:<host>,port:3306".
                            throw new SecurityException("Not allowed to connect to host:" + host + ",port:" + port);
                        }

                        @Override
                        public void checkConnect(String host, int port, Object context) {
                            // The overload with a security context applies the same host rule and
                            // ignores the context.
                            checkConnect(host, port);
                        }
                    });
                } catch (Throwable e) {
                    // Failing to install is fatal: as the log message says, replay without the
                    // manager could still reach the network and write to real databases, so the
                    // process exits with status -1.
                    log.error("设置SercurityManager失败，这会导致回归时仍然能访问网络，可能会污染数据库数据，退出当前应用", e);
                    System.exit(-1);
                }
                flag = false;
            }

            @Override
            public int getOrder() {
                // -11 sorts this listener ahead of listeners with higher order values, so the
                // manager is in place before they handle the same refresh event.
                return -11;
            }
        }

        /**
         * Mybatis插件注册配置
         * <p>
         * 注册流量回归mybatis插件
         */
        @Configuration
        @ConditionalOnClass({SqlSessionTemplate.class, SqlSessionFactoryBean.class, SqlSessionFactory.class, ReplayMybatisPlugin.class})
        public static class ReplayMyBatisPostProcessorConfiguration {

            @Bean
            public ReplayMybatisPlugin replayMybatisPlugin() {
                // Because the record post processor also runs in replay environments, a factory
                // can end up with both RecordMybatisPlugin and ReplayMybatisPlugin; each processor
                // checks only for its own type.
                return new ReplayMybatisPlugin();
            }

            // Static for the same reason as the record post processor: it can be created without
            // instantiating the enclosing configuration.
            @Bean
            public static SpecifiedBeanPostProcessor replayMyBatisPostProcessorConfigurer() {
                return new ReplayMybatisBeanPostProcessor();
            }

        }

        /**
         * 注册回归Mybatis插件BeanPostProcessor
         */
        private static class ReplayMybatisBeanPostProcessor implements SpecifiedBeanPostProcessor<Object> {

            @Resource
            private ReplayMybatisPlugin replayMybatisPlugin;

            @Override
            public int getOrder() {
                return -10;
            }

            @Override
            public Class<Object> getBeanType() {
                return Object.class;
            }

            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                // Same extraction as on the record side: a direct SqlSessionFactory, or the
                // factory held by a SqlSessionTemplate; other beans pass through.
                SqlSessionFactory s = null;
                if (bean instanceof SqlSessionFactory) {
                    s = (SqlSessionFactory) bean;
                }
                if (bean instanceof SqlSessionTemplate) {
                    SqlSessionTemplate fb = (SqlSessionTemplate) bean;
                    s = fb.getSqlSessionFactory();
                }
                if (s == null) {
                    return bean;
                }
                addInterceptor(s);
                return bean;
            }

            private void addInterceptor(SqlSessionFactory s) {
                // A factory reached through both its own bean and a template gets the replay
                // plugin only once.
                boolean hasPlugin = false;
                if (!CollectionUtils.isEmpty(s.getConfiguration().getInterceptors())) {
                    for (Interceptor interceptor : s.getConfiguration().getInterceptors()) {
                        // Only ReplayMybatisPlugin counts here; a RecordMybatisPlugin already
                        // present does not stop this one being added.
                        if (interceptor instanceof ReplayMybatisPlugin) {
                            hasPlugin = true;
                            break;
                        }
                    }
                }

                if (!hasPlugin) {
                    s.getConfiguration().addInterceptor(replayMybatisPlugin);
                }
            }
        }
    }

    /**
     * 回放条件
     */
    private static class ReplayCondition implements Condition {
        @Override
        public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
            // Delegates to FlowReplayUtils.isReplayEnv; conditions are evaluated while
            // configuration classes are processed, so a later change does not add or remove the
            // replay beans.
            return FlowReplayUtils.isReplayEnv();
        }
    }

    /**
     * 探针正常条件，System property中duiba.noagent不为true时满足
     */
    private static class AgentNormalCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Exact, case-sensitive comparison: unset, "TRUE" or any value other than "true" keeps
            // the condition matching.
            return !"true".equals(System.getProperty("talrevex.noagent"));
        }
    }

    @Bean
    public FlowReplayFileComponent flowReplayFileComponent(HttpClient httpClient, List<RestTemplateCustomizer> customizers) {
        RestTemplate loadBalancedRestTemplate = loadBalancedRestTemplate(httpClient);
        // Customizers are applied in list order to this one template, which is not exposed as a
        // bean, so other injection points never receive it.
        for (RestTemplateCustomizer customizer : customizers) {
            customizer.customize(loadBalancedRestTemplate);
        }
        return new FlowReplayFileComponent(loadBalancedRestTemplate);
    }

    private RestTemplate loadBalancedRestTemplate(HttpClient httpClient) {
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        // Milliseconds: 3 s to lease a pooled connection, 3 s to connect, 60 s to wait for data.
        httpRequestFactory.setConnectionRequestTimeout(3000);
        httpRequestFactory.setConnectTimeout(3000);
        httpRequestFactory.setReadTimeout(60000);
        // Uses the injected HttpClient, so pooling and other client settings come from that bean.
        httpRequestFactory.setHttpClient(httpClient);

        RestTemplate template = new RestTemplate(httpRequestFactory);
        // Appended after the converters RestTemplate installs by default, so it is used only when
        // none of them matches first.
        template.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        return template;
    }

}
