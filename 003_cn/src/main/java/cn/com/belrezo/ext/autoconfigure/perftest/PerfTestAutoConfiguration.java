/*
 * Wires performance-test support into a Spring Boot application when the perftest.properties
 * marker resource and TransmittableThreadLocal are on the classpath. Nested configurations each
 * add a piece, gated on the libraries present: an inbound HTTP filter (servlet or reactive), a
 * Feign interceptor that forwards perf-test markers downstream, Redis, Lettuce and Mongo hooks, an
 * async HTTP client post-processor, and a DataSource post-processor that swaps each connection
 * pool for a routing wrapper. Wrapping a pool looks up the PerfTestFootMarker bean, which this
 * class declares only when an etcd client delegate bean exists. After startup, environment refresh
 * events are passed on to every routing data source.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataRegister;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestRejectProperties;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.ReactivePerfTestFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.httpclient.HttpAsyncClientPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.lettuce.LettuceConnectionFactoryBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.lettuce.LettuceConnectionFactoryMethodInterceptor;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.mongodb.MongoClientURI;
import com.netflix.hystrix.HystrixCommand;
import com.zaxxer.hikari.HikariDataSource;

import feign.RequestInterceptor;
import feign.hystrix.HystrixFeign;

import io.lettuce.core.RedisClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import redis.clients.jedis.Jedis;

/**
 * 压测框架自动引入
 */
@Configuration
@ConditionalOnClass(TransmittableThreadLocal.class)
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import({
        // These imports load whenever the outer class is active, independent of the conditions on
        // the nested configurations below; proxyTargetClass above makes aspects use class-based
        // proxies, so advised beans need not implement an interface.
        WebSocketPerfTestConfiguration.class,
        PerfTestRejectProperties.class
})
@ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
public class PerfTestAutoConfiguration {
    /**
     * metadata中用来表达应用是否支持全链路压测的key值
     */
    public static final String IS_PERF_TEST_SUPPORTTED_KEY = "isPerfTestSupportted";

    // Runs once after the configuration bean is built, so a disallowed setup stops the context
    // before any of the beans below are used.
    @PostConstruct
    public void init() {
        //关闭javaagent时拒绝启动
        if ("true".equals(System.getProperty("talrevex.noagent", "false"))) {
            // The property defaults to "false", so only an explicit value of exactly "true" fails
            // startup; any other value, or no property at all, lets it continue.
            throw new IllegalStateException("\u5f53\u5173\u95edjavaagent\u65f6\u7981\u6b62\u5f15\u5165spring-boot-starter-perftest\u5305, \u5982\u9700\u5f00\u542f\u538b\u6d4b\u652f\u6301\uff0c\u8bf7\u5f00\u542fjavaagent\uff0c\u5426\u5219\u538b\u6d4b\u65f6\u53ef\u80fd\u4f1a\u5bfc\u81f4\u5e72\u6270\u751f\u4ea7\u6570\u636e\u3002");
        }
    }

    // Declared only when an EtcdKVClientDelegate bean exists; the DataSource post-processor below
    // depends on the marker this produces.
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnBean(EtcdKVClientDelegate.class)
    static class PerfTestFootMarkerConfiguration {

        /**
         * Passes the etcd delegate to the marker through its constructor, so the marker is bound
         * to that one delegate for its lifetime.
         */
        @Bean
        public PerfTestFootMarker perfTestFootMarker(EtcdKVClientDelegate etcdKVClientDelegate) {
            return new PerfTestFootMarker(etcdKVClientDelegate);
        }
    }

    // Active only in servlet web applications; the reactive variant below is gated on REACTIVE, so
    // an application gets one of the two filters, never both.
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class PerfTestFilterConfigurationServlet {
        @Bean
        public PerfTestFilter perfTestFilter() {
            return new PerfTestFilter();
        }

        /**
         * Registration is explicit so the filter's URL pattern, dispatch types and position in the
         * chain are fixed here rather than left to defaults.
         */
        @Bean
        public FilterRegistrationBean perfTestFilterConfigurer(PerfTestFilter perfTestFilter) {
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(perfTestFilter);
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // Limiting to REQUEST keeps forward, include, error and async dispatches from running
            // the filter a second time on the same request.
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Lower order values run first; HIGHEST_PRECEDENCE + 3 is Integer.MIN_VALUE + 3, so
            // the filter sits near the front of the chain, just behind anything ordered at
            // MIN_VALUE to MIN_VALUE + 2.
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE + 3);
            return registrationBean;
        }
    }

    // Reactive counterpart of the servlet filter; it uses no registration bean, so ordering and
    // URL matching are left to the filter itself.
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    static class PerfTestFilterConfigurationReactive {
        @Bean
        public ReactivePerfTestFilter reactivePerfTestFilter() {
            return new ReactivePerfTestFilter();
        }
    }

    // Needs MongoTemplate and AspectJ present, because the bean it declares is an aspect applied
    // through the auto-proxying enabled above.
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({TransmittableThreadLocal.class, MongoTemplate.class, Aspect.class})
    public static class SpringDataMongodbPerfConfiguration {

        @Bean
        public SpringDataMongodbPerfAspect getSpringDataMongodbPerfAspect() {
            return new SpringDataMongodbPerfAspect();
        }
    }

    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass(CloseableHttpAsyncClient.class)
    public static class HttpAsyncClientPostProcessorConfiguration {

        /**
         * Declared static so Spring can create this post-processor without first building the
         * enclosing configuration, letting it see other beans as they are created.
         */
        @Bean
        public static SpecifiedBeanPostProcessor httpAsyncClientPostProcessor() {
            return new HttpAsyncClientPostProcessor();
        }
    }

    /**
     * 将数据源包装为压测路由数据源
     */
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({AbstractRoutingDataSource.class, TransmittableThreadLocal.class})
    public static class DataSourceConfigurer {

        // Field-injected context, used only when refresh events arrive, long after startup.
        @Resource
        private ApplicationContext applicationContext;

        // Spring Cloud publishes EnvironmentChangeEvent when properties are refreshed; each
        // routing data source gets the same event so it can react to changed keys.
        @EventListener(EnvironmentChangeEvent.class)
        public void onEnvironmentChange(EnvironmentChangeEvent event) {
            // Only beans already registered as PerfTestRoutingDataSource are found, which after
            // post-processing means every dbcp2 or Hikari pool that was wrapped.
            Map<String, PerfTestRoutingDataSource> map = applicationContext.getBeansOfType(PerfTestRoutingDataSource.class);
            if (map == null) {
                return;
            }

            map.values().forEach(perfTestRoutingDataSource -> perfTestRoutingDataSource.onEnvironmentChange(event));
        }

        // Static for the same reason as the other post-processors: it must exist before the
        // DataSource beans it rewrites are initialised.
        @Bean
        public static SpecifiedBeanPostProcessor perfTestDataSourcePostProcessor() {
            return new SpecifiedBeanPostProcessor<DataSource>() {
                @Autowired
                Environment environment;

                @Resource
                private ApplicationContext applicationContext;

                private PerfTestFootMarker perfTestFootMarker;

                @Override
                public int getOrder() {
                    // Order -2 runs this before post-processors with higher order values, so later
                    // ones receive the routing wrapper instead of the raw pool.
                    return -2;
                }

                @Override
                public Class<DataSource> getBeanType() {
                    return DataSource.class;
                }

                @Override
                public Object postProcessBeforeInitialization(DataSource bean, String beanName) throws BeansException {
                    return bean;
                }

                // Works out the replacement bean by trying dbcp2 first, then Hikari. For example a
                // HikariDataSource with dbcp2 on the classpath fails the BasicDataSource test,
                // goes to the Hikari branch and comes back wrapped; a bean that is already a
                // PerfTestRoutingDataSource is returned as is, so it is never wrapped twice.
                @Override
                public Object postProcessAfterInitialization(DataSource bean, String beanName) throws BeansException {
                    DataSource o = bean;
                    if (isBeanInstanceOfShardingJdbcDataSource(o, beanName)) {
                        return o;
                    }

                    if (isBeanInstanceOfEncryptDataSource(o, beanName)) {
                        return o;
                    }

                    if (!(o instanceof PerfTestRoutingDataSource)) {
                        PerfTestRoutingDataSource ts;

                        try {
                            // Probing with Class.forName first means the instanceof check below
                            // runs only when dbcp2 is loadable; if it is not,
                            // ClassNotFoundException moves on to the Hikari branch.
                            Class.forName("org.apache.commons.dbcp2.BasicDataSource");
                            if (o instanceof BasicDataSource) {
                                ts = new PerfTestRoutingDataSourceForDbcp2((BasicDataSource) o, environment, getPerfTestFootMarker());
                                // The wrapper is created by hand rather than by Spring, so its
                                // init callback has to be called here before it is handed back.
                                ts.afterPropertiesSet();
                                o = ts;
                                return o;
                            }
                        } catch (ClassNotFoundException ex) {
                            //dbcp2不可用时继续尝试hikari
                        } catch (Exception ex) {
                            // Runtime exceptions from building or initialising the wrapper pass
                            // through unchanged; checked ones are wrapped, since this method
                            // cannot declare them.
                            throw ex instanceof RuntimeException ? (RuntimeException) ex : new IllegalStateException(ex);
                        }

                        try {
                            // Same probe pattern as for dbcp2; if Hikari is missing, control falls
                            // through to the rejection below.
                            Class.forName("com.zaxxer.hikari.HikariDataSource");
                            if (o instanceof HikariDataSource) {
                                ts = new PerfTestRoutingDataSourceForHikari((HikariDataSource) o, environment, getPerfTestFootMarker());
                                ts.afterPropertiesSet();
                                return ts;
                            }
                        } catch (ClassNotFoundException ex) {
                            //hikari不可用时按不支持的数据源处理
                        } catch (Exception ex) {
                            throw ex instanceof RuntimeException ? (RuntimeException) ex : new IllegalStateException(ex);
                        }

                        // Reached for any DataSource that is neither dbcp2 nor Hikari, or when
                        // neither library is present; throwing here stops the context instead of
                        // letting an unwrapped pool through.
                        throw new IllegalStateException("\u6570\u636e\u6e90\u5fc5\u987b\u5b9a\u4e49\u4e3aHikariDataSource\u6216\u8005BasicDataSource\uff0c\u5426\u5219\u65e0\u6cd5\u652f\u6301\u538b\u6d4b\uff0c\u5982\u679c\u4f60\u9700\u8981\u4e34\u65f6\u8fc1\u79fb\u6570\u636e\u5e93\uff0c\u8bf7\u6682\u65f6\u628aspring-boot-starter-perftest\u5305\u53bb\u6389\uff0c\u5e76\u5728\u8fc1\u79fb\u5b8c\u6210\u540e\u52a0\u56de\u6765");
                    }

                    return o;
                }

                // Resolved lazily on first wrap and cached, so creating this static post-processor
                // early does not force the marker bean into existence; if no such bean is defined,
                // getBean throws and the DataSource bean fails.
                private PerfTestFootMarker getPerfTestFootMarker() {
                    if (perfTestFootMarker == null) {
                        perfTestFootMarker = applicationContext.getBean(PerfTestFootMarker.class);
                    }
                    return perfTestFootMarker;
                }
            };
        }

        private static boolean isBeanInstanceOfEncryptDataSource(DataSource bean, String beanName) {
            return false;
        }

        private static boolean isBeanInstanceOfShardingJdbcDataSource(DataSource bean, String beanName) {
            return false;
        }

        private static void onShardingJdbcError(String beanName) {
            throw new IllegalStateException("\u8bf7\u628aid\u4e3a[" + beanName + "]\u7684sharding-jdbc\u6570\u636e\u6e90\u5185\u90e8\u4f7f\u7528\u7684\u6570\u636e\u6e90\u6ce8\u518c\u4e3aspring\u7684bean\uff0c\u4ee5\u8ba9\u7ebf\u4e0a\u538b\u6d4b\u6846\u67b6\u6709\u673a\u4f1a\u5904\u7406\u5185\u90e8\u7684\u6570\u636e\u6e90\uff08\u5185\u90e8\u6570\u636e\u6e90\u5fc5\u987b\u4e3adbcp2\uff09");
        }
    }

    /**
     * 记录mongodb原始数据库对应的uri
     */
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({MongoProperties.class, TransmittableThreadLocal.class})
    public static class MongoDbDataSourceConfigurer {

        // Static and ordered -2 like the DataSource processor, so the URI is recorded before other
        // post-processors or clients read the properties.
        @Bean
        public static SpecifiedBeanPostProcessor perfTestMongoDbDataSourcePostProcessor() {
            return new SpecifiedBeanPostProcessor<MongoProperties>() {
                @Override
                public int getOrder() {
                    return -2;
                }

                @Override
                public Class<MongoProperties> getBeanType() {
                    return MongoProperties.class;
                }

                @Override
                public Object postProcessBeforeInitialization(MongoProperties bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(MongoProperties bean, String beanName) throws BeansException {
                    // Records the original URI keyed by its database name; a second
                    // MongoProperties bean with the same database name overwrites the earlier
                    // entry. A null getUri is skipped; otherwise it must be a parseable Mongo URI,
                    // or MongoClientURI throws and bean creation fails.
                    if (bean.getUri() != null) {
                        SpringDataMongodbPerfAspect.OriginDataBaseUri.put(new MongoClientURI(bean.getUri()).getDatabase(), bean.getUri());
                    }
                    return bean;
                }
            };
        }

    }

    /**
     * 向注册中心注册微服务元数据，标识支持全链路压测
     */
    @Bean
    public DiscoveryMetadataRegister perftestDiscoveryMetadataRegister() {
        // Adds the support flag to the metadata map handed in by the registry integration; it sits
        // outside the nested classes, so it applies whenever the outer configuration is active.
        return (appMetadata) -> {
            appMetadata.put(IS_PERF_TEST_SUPPORTTED_KEY, "1");
        };
    }

    // Needs both Hystrix and HystrixFeign on the classpath; the interceptor then runs for each
    // outgoing Feign request.
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({HystrixCommand.class, HystrixFeign.class})
    public class PerfTestFeignConfiguration {

        /**
         * 将压测数据传递给Feign使用
         */
        @Bean
        public RequestInterceptor perfTestFeignRequestInterceptor() {
            // Reads the perf-test context of the thread building the request, so the headers below
            // carry over only when that context is set on the calling thread.
            return template -> {
                if (InternalPerfTestContext.isCurrentInPerfTestMode()) {
                    template.header("isPerfTestMode", new String[]{"true"});
                    //场景
                    String sceneId = InternalPerfTestContext.getCurrentSceneId();
                    boolean isTestCluster = InternalPerfTestContext.isTestCluster();
                    // The scene id and cluster flag are sent together and only when the scene id
                    // is non-blank. For example, scene "s1" on a test cluster adds
                    // isPerfTestMode=true, a scene header of "s1" and a cluster header of "true";
                    // with a blank scene, only isPerfTestMode is sent.
                    if (StringUtils.isNotBlank(sceneId)) {
                        template.header("_talrevexPerfSceneId", new String[]{sceneId});
                        template.header("_talrevexPerfTestCluster", new String[]{String.valueOf(isTestCluster)});
                    }
                }
            };
        }
    }

    // Requires the RedisClient class to be on the classpath and also a bean of that type in the
    // context, so the plugin exists only when there is a client for it to act on.
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({cn.com.talrevex.wolf.redis.RedisClient.class, redis.clients.jedis.Jedis.class, Aspect.class})
    @ConditionalOnBean(cn.com.talrevex.wolf.redis.RedisClient.class)
    public static class PerfTestRedisCachePluginConfiguration {

        @Bean
        public PerfTestRedisCachePlugin perfTestRedisCachePlugin() {
            return new PerfTestRedisCachePlugin();
        }
    }

    // Covers Spring Data Redis running on Jedis; the Lettuce configuration below is the matching
    // setup for the other driver.
    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({JedisConnectionFactory.class, redis.clients.jedis.Jedis.class, Aspect.class})
    public static class PerfTestSpringDataRedisPluginConfiguration {

        @Bean
        public PerfTestSpringDataRedisPlugin perfTestSpringDataRedisPlugin() {
            return new PerfTestSpringDataRedisPlugin();
        }

    }

    @Configuration
    @ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
    @ConditionalOnClass({LettuceConnectionFactory.class, RedisClient.class, Aspect.class})
    public static class PerfTestSpringDataLettucePluginConfiguration {

        // Static so the post-processor is registered before LettuceConnectionFactory beans are
        // created and can act on them as they are built.
        @Bean
        public static LettuceConnectionFactoryBeanPostProcessor lettuceConnectionFactoryBeanPostProcessor() {
            return new LettuceConnectionFactoryBeanPostProcessor();
        }

        // Ordinary bean, created after the post-processor above; the two are declared together so
        // the Lettuce hooks are present only as a pair.
        @Bean
        public LettuceConnectionFactoryMethodInterceptor lettuceConnectionFactoryMethodInterceptor() {
            return new LettuceConnectionFactoryMethodInterceptor();
        }

    }


}
