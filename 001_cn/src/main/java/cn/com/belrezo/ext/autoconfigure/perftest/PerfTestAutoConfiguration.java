/*
 * Spring Boot configuration that marks performance-test traffic and carries that mark into
 * downstream calls and storage. The outer class applies only when the classpath holds the resource
 * /autoconfig/perftest.properties and TransmittableThreadLocal, and each nested configuration adds
 * conditions on other libraries. A servlet filter sets a per-thread perf-test flag for each marked
 * request, and a Feign interceptor reads that flag to add a header to outgoing calls. Bean
 * post-processors wrap DataSource beans in PerfTestRoutingDataSource, check sharding-jdbc data
 * sources, and record Mongo URIs by database name into
 * SpringDataMongodbPerfAspect.OriginDataBaseUri. Aspects for Mongo, ONS and RocketMQ are
 * registered, and a Eureka metadata entry announces that the service supports perf tests.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataRegister;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.ttl.TransmittableExecutorBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.httpclient.HttpAsyncClientPostProcessor;

import com.alibaba.ttl.TransmittableThreadLocal;
import com.aliyun.openservices.ons.api.Consumer;
import com.mongodb.MongoClientURI;
import com.netflix.hystrix.HystrixCommand;

import feign.RequestInterceptor;
import feign.RequestTemplate;
import feign.hystrix.HystrixFeign;

import io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter;
import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.MasterSlaveDataSource;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;
import io.shardingjdbc.core.rule.MasterSlaveRule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.ReflectionUtils;

/**
 * 压测相关
 * 
 */
@Configuration
@ConditionalOnResource(resources = "/autoconfig/perftest.properties")
@ConditionalOnClass(TransmittableThreadLocal.class)
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import(WebSocketPerfTestConfiguration.class)
public class PerfTestAutoConfiguration {

    /**
     * Adds the web-application condition, because the filter registered here needs a servlet
     * container.
     */
    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass(TransmittableThreadLocal.class)
    @ConditionalOnWebApplication
    public static class PerfTestFilterConfiguration {
        @Bean
        public FilterRegistrationBean perfTestFilterConfigurer() {
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            // Each call builds a new anonymous filter instance; the registration bean holds the
            // only reference to it.
            registrationBean.setFilter(pressureTestFilter());
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // Spring orders filters ascending, so Integer.MIN_VALUE + 3 places this filter near
            // the head of the chain, and the flag is already set when later filters and the
            // servlet run.
            registrationBean.setOrder(Integer.MIN_VALUE + 3);
            return registrationBean;
        }

        private Filter pressureTestFilter() {
            return new Filter() {
                @Override
                public void init(FilterConfig filterConfig) throws ServletException {
                    //ignore
                }

                @Override
                public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
                    // Container threads are reused, so the flag is cleared before the check; a
                    // value left over on this thread cannot then mark an unrelated request.
                    PerfTestContext._setPerfTestMode(false);
                    // The cast assumes an HTTP request, which holds for this web-application-only
                    // registration.
                    boolean isTestMode = PerfTestUtils.isPerfTestRequest((HttpServletRequest) req);
                    if (isTestMode) {
                        PerfTestContext._setPerfTestMode(true);
                    }
                    try {
                        chain.doFilter(req, resp);
                    } finally {
                        // The finally block clears the flag even when the chain throws, so the
                        // next request on this thread starts unmarked.
                        PerfTestContext._setPerfTestMode(false);
                    }
                }

                @Override
                public void destroy() {
                    //ignore
                }

            };
        }

    }

    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass(TransmittableThreadLocal.class)
    public static class TransmittableThreadLocalConfigurer {
        /**
         * Declared static so Spring can create the post-processor without first building this
         * configuration class; Spring recommends this for post-processor bean methods.
         */
        @Bean
        public static SpecifiedBeanPostProcessor perfTestExecutorServiceBeanPostProcessor() {
            return new TransmittableExecutorBeanPostProcessor();
        }

    }

    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass({ TransmittableThreadLocal.class, MongoTemplate.class, Aspect.class })
    public static class SpringDataMongodbPerfConfiguration {
        // The outer @EnableAspectJAutoProxy(proxyTargetClass = true) makes proxies for this
        // aspect's targets class-based rather than interface-based.
        @Bean
        public SpringDataMongodbPerfAspect getSpringDataMongodbPerfAspect() {
            return new SpringDataMongodbPerfAspect();
        }
    }

    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass({ TransmittableThreadLocal.class, Consumer.class, Aspect.class })
    public static class OnsPerfConfiguration {
        @Bean
        public OnsPerfAspect getOnsPerfAspect() {
            return new OnsPerfAspect();
        }
    }

    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass({ TransmittableThreadLocal.class, DefaultMQProducer.class, Aspect.class })
    public static class RocketMqPerfConfiguration {
        @Bean
        public RocketMqPerfAspect getRocketMqPerfAspect() {
            return new RocketMqPerfAspect();
        }
    }

    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass({ CloseableHttpAsyncClient.class })
    public static class HttpAsyncClientPostProcessorConfiguration {
        @Bean
        public static SpecifiedBeanPostProcessor httpAsyncClientPostProcessor() {
            return new HttpAsyncClientPostProcessor();
        }
    }

    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass({ AbstractRoutingDataSource.class, TransmittableThreadLocal.class })
    public static class DataSourceConfigurer {
        // Static for the same reason as the other post-processor beans: the processor must exist
        // before ordinary beans are created.
        @Bean
        public static SpecifiedBeanPostProcessor perfTestDataSourcePostProcessor() {

            return new SpecifiedBeanPostProcessor<DataSource>() {

                // The container injects this field into the anonymous processor, and every wrapper
                // it creates receives the same Environment.
                @Autowired
                Environment environment;

                @Override
                public int getOrder() {
                    // The Mongo post-processor uses the same order value, -2.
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

                @Override
                public Object postProcessAfterInitialization(DataSource bean, String beanName) throws BeansException {
                    Object o = bean;
                    // Sharding-jdbc data sources are checked but never wrapped, and beans that are
                    // already PerfTestRoutingDataSource are not wrapped twice. Example: a plain
                    // pool bean "orderDs" passes both tests, so the container stores the wrapper
                    // under "orderDs" in place of the pool.
                    if (!isBeanInstanceOfShardingJdbcDataSource((DataSource) o, beanName) && !(o instanceof PerfTestRoutingDataSource)) {
                        PerfTestRoutingDataSource ts = new PerfTestRoutingDataSource((DataSource) o, environment);
                        // The wrapper is created here rather than by the container, so its
                        // initialization callback gets no automatic call and is invoked by hand
                        // before the wrapper is returned.
                        ts.afterPropertiesSet();
                        o = ts;
                    }
                    return o;
                }
            };
        }

        /**
         * 对sharding-jdbc的适配，该方法检测beanName为id的数据源是否为sharding-jdbc的数据源，
         * 是则进行处理，并返回true，否则什么都不做，并返回false
         */
        private static boolean isBeanInstanceOfShardingJdbcDataSource(DataSource bean, String beanName) {
            // The probe returns false when sharding-jdbc cannot be loaded, so the instanceof
            // checks below, which need its classes, run only when the library is present.
            try {
                Class.forName("io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter");
            } catch (ClassNotFoundException e) {
                return false;
            }
            // A true result means the bean is a recognized sharding-jdbc source whose inner data
            // sources passed the check; false means it is an ordinary data source.
            if (bean instanceof AbstractDataSourceAdapter) {
                if (bean instanceof ShardingDataSource) {
                    ShardingDataSource ds = (ShardingDataSource) bean;
                    // The sharding context is read by reflection through the field name
                    // "shardingContext", so this lookup depends on that field keeping its name in
                    // the library.
                    Field field = ReflectionUtils.findField(ShardingDataSource.class, "shardingContext");
                    field.setAccessible(true);
                    ShardingContext shardingContext = ((ShardingContext) ReflectionUtils.getField(field, ds));
                    Map<String, DataSource> dataSourceMap = shardingContext.getShardingRule().getDataSourceMap();
                    // Each entry must be either a master-slave source whose members are all
                    // wrapped, or a PerfTestRoutingDataSource itself. Otherwise startup stops with
                    // an error. An empty map passes.
                    for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
                        DataSource innerDs = entry.getValue();
                        if (innerDs instanceof MasterSlaveDataSource) {
                            processMasterSlaveDataSource((MasterSlaveDataSource) innerDs, beanName);
                        } else {
                            if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                                onShardingJdbcError(beanName);
                            }
                        }
                    }
                } else if (bean instanceof MasterSlaveDataSource) {
                    processMasterSlaveDataSource((MasterSlaveDataSource) bean, beanName);
                } else {
                    // Any other AbstractDataSourceAdapter subtype stops startup instead of going
                    // through unchecked.
                    throw new IllegalStateException("[NOTIFYME]sharding jdbc新增的数据源暂时不支持，如遇到此问题，请联系架构组添加支持");
                }
            } else {
                return false;
            }
            return true;
        }

        //主库和所有从库都必须已被包装为PerfTestRoutingDataSource，否则报错
        private static void processMasterSlaveDataSource(DataSource ds, String beanName) {
            // The flag becomes true when the master or any slave is not wrapped. Example: the
            // master is wrapped and the slaves are {s0 wrapped, s1 plain}, so the loop breaks at
            // s1 and the error names the outer beanName. With an empty slave map, only the master
            // is checked.
            boolean throwException = false;
            MasterSlaveDataSource ds1 = (MasterSlaveDataSource) ds;
            MasterSlaveRule oriRule = ds1.getMasterSlaveRule();
            DataSource oriMd = oriRule.getMasterDataSource();
            if (!(oriMd instanceof PerfTestRoutingDataSource)) {
                throwException = true;
            }
            if (!throwException) {
                Map<String, DataSource> slaveDataSourceMap = oriRule.getSlaveDataSourceMap();
                for (Map.Entry<String, DataSource> entry1 : slaveDataSourceMap.entrySet()) {
                    DataSource innerDs = entry1.getValue();
                    if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                        throwException = true;
                        break;
                    }
                }
            }
            if (throwException) {
                onShardingJdbcError(beanName);
            }
        }

        // Always throws, so callers never continue after it. The message names the outer bean, not
        // the inner data source that failed.
        private static void onShardingJdbcError(String beanName) {
            throw new IllegalStateException("请把id为[" + beanName
                                            + "]的sharding-jdbc数据源内部使用的数据源注册为spring的bean，以让线上压测框架有机会处理内部的数据源（内部数据源必须为dbcp2）");
        }
    }
    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass({MongoProperties.class,TransmittableThreadLocal.class })
    public static class MongoDbDataSourceConfigurer {
        // Static post-processor bean; it records URIs and returns each MongoProperties bean
        // unchanged.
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
                    // The database name parsed from the configured URI is used as the key, with
                    // the full URI as the value. A second MongoProperties bean whose URI names the
                    // same database overwrites the earlier entry. A null URI is skipped.
                    if (bean.getUri() != null) {
                        MongoClientURI mongoClientURI = new MongoClientURI(bean.getUri());
                        SpringDataMongodbPerfAspect.OriginDataBaseUri.put(mongoClientURI.getDatabase(),bean.getUri());
                    }
                    return bean;
                }
            };
        }
    }

    /**
     * 给eureka注册元数据
     */
    @Bean
    public DiscoveryMetadataRegister perftest_DiscoveryMetadataRegister() {
        // Adds the key "isPerfTestSupportted" with the value "1" to whatever metadata map the
        // register is given; the key is spelled exactly as consumers must match it.
        return new DiscoveryMetadataRegister() {
            @Override
            public void registerMetadata(Map<String, String> appMetadata) {
                appMetadata.put("isPerfTestSupportted", "1");
            }
        };
    }

    @Configuration
    @ConditionalOnResource(resources = "/autoconfig/perftest.properties")
    @ConditionalOnClass({ HystrixCommand.class, HystrixFeign.class })
    public class PerfTestFeignConfiguration {

        // The outgoing request gets the header "isPerfTestMode: true" only when the calling thread
        // has the flag set; for unmarked calls the request template is left untouched.
        @Bean
        public RequestInterceptor perfTestFeignRequestInterceptor() {
            return new RequestInterceptor() {

                @Override
                public void apply(RequestTemplate template) {
                    if (PerfTestContext.isCurrentInPerfTestMode()) {
                        template.header("isPerfTestMode", "true");
                    }
                }
            };
        }

    }
}
