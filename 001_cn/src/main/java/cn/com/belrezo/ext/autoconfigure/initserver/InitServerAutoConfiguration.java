/*
 * Wires startup checks and warm-ups into a Spring Boot application. During initialisation it
 * publishes the main ApplicationContext to MainApplicationContextHolder and fails fast if
 * BeanUtils.copy cannot run. After MainContextRefreshedEvent it logs a warning naming servlet
 * filters outside the Spring, belrezo and Jersey packages. A specified-bean post-processor is
 * registered together with a listener that receives that processor's async map. Nested
 * configurations, each enabled only when its library is on the classpath, contribute processors
 * that make one probe call against Dubbo services, data sources, Redis, Elasticsearch, MongoDB and
 * HBase, plus one that makes the dispatcher servlet load on startup. When the embedded servlet
 * container starts, a single local request to /monitor/check is sent before BootMonitorCheckFilter
 * is marked in service.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.wolf.utils.BeanUtils;
import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.redis.RedisProperties;
import cn.com.belrezo.ext.autoconfigure.web.BootMonitorCheckFilter;

import com.alibaba.dubbo.rpc.service.EchoService;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.hadoop.hbase.client.Result;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DataAccessException;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.hadoop.hbase.RowMapper;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

import redis.clients.jedis.Jedis;

@Configuration
public class InitServerAutoConfiguration {
    private static Logger logger = LoggerFactory.getLogger(InitServerAutoConfiguration.class);

    @Autowired
    private ApplicationContext applicationContext;

    @PostConstruct
    public void init() {
        //主context的引用
        MainApplicationContextHolder.setApplicationContext(applicationContext);

        // The copy result is discarded; the call only proves that BeanUtils.copy works, and any
        // failure stops startup with an IllegalStateException that points at a cglib jar conflict.
        RedisProperties rp = new RedisProperties();
        try {
            BeanUtils.copy(rp, RedisProperties.class);
        } catch (Exception e) {
            throw new IllegalStateException("尝试调用BeanUtils.copy方法时失败，请检查cglib库是否存在jar包冲突，只保留cglib:cglib依赖即可", e);
        }
    }

    /**
     * Filters are gathered both as Filter beans and from FilterRegistrationBean wrappers, because
     * a filter registered through a wrapper need not be a bean itself.
     */
    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed() {
        Map<String, Filter> filtersMap = null;
        Map<String, FilterRegistrationBean> filterRegistrationBeanMap = null;
        // A BeansException during either lookup is logged and that map stays null, so the check
        // continues with what was found instead of failing the refresh.
        try {
            filtersMap = applicationContext.getBeansOfType(Filter.class);
        } catch (BeansException e) {
            logger.warn("", e);
        }
        try {
            filterRegistrationBeanMap = applicationContext.getBeansOfType(FilterRegistrationBean.class);
        } catch (BeansException e) {
            logger.warn("", e);
        }

        List<Filter> allFilters = new ArrayList<>();
        if (filtersMap != null) {
            allFilters.addAll(filtersMap.values());
        }
        if (filterRegistrationBeanMap != null && !filterRegistrationBeanMap.isEmpty()) {
            for (FilterRegistrationBean b : filterRegistrationBeanMap.values()) {
                allFilters.add(b.getFilter());
            }
        }

        List<String> unexpectedFilterClassNames = new ArrayList<String>();
        String className;
        // Classes under org.springframework., cn.com.belrezo. and com.sun.jersey are skipped; for
        // example org.springframework.web.filter.CharacterEncodingFilter is skipped while
        // my.app.AuthFilter is reported.
        for (Filter filter : allFilters) {
            className = filter.getClass().getName();
            if (className.startsWith("org.springframework.")) {
                continue;
            }
            if (className.startsWith("cn.com.belrezo.")) {
                continue;
            }
            if (className.startsWith("com.sun.jersey")) {
                continue;
            }
            unexpectedFilterClassNames.add(className);
        }
        // Only a warning is logged; startup continues whatever filters are found.
        if (!unexpectedFilterClassNames.isEmpty()) {
            logger.warn("检测到您的项目中使用了Filter，请尽量使用HandlerInterceptor来代替Filter,以避免线上压测出现问题，避免拦截spring-boot-starter-actuator的endpoint;您使用到的Filter类有如下这些: {}", Joiner.on(",").join(unexpectedFilterClassNames));
        }
    }

    /**
     * Static, so Spring can create this bean without first instantiating the enclosing
     * configuration class.
     */
    @Bean
    public static BeanPostProcessorOfSpecified specifiedBeanPostProcessorConfigurer() {
        return new BeanPostProcessorOfSpecified();
    }

    @Bean
    public ApplicationListenerForAsyncSpecified asyncSpecifiedBeanPostProcessorConfigurer() {
        // The singleton is fetched from the context, so the listener shares its
        // processor-to-beans map rather than a new empty copy.
        BeanPostProcessorOfSpecified beanPostProcessorOfSpecified = applicationContext.getBean("specifiedBeanPostProcessorConfigurer", BeanPostProcessorOfSpecified.class);
        // The lookup uses the bean name specifiedBeanPostProcessorConfigurer, which comes from the
        // factory method name above; renaming that method breaks this lookup.
        return new ApplicationListenerForAsyncSpecified(beanPostProcessorOfSpecified.getAsyncProcessor2BeansMap());
    }

    /**
     * Active only in web applications that have ServletRegistrationBean on the classpath.
     */
    @Configuration
    @ConditionalOnWebApplication
    @ConditionalOnClass(value = {ServletRegistrationBean.class})
    public static class SpringServletInitConfiguration {

        @Bean
        public static SpecifiedBeanPostProcessor webPostProcessorConfigurer() {
            return new SpecifiedBeanPostProcessor<ServletRegistrationBean>() {
                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public Class<ServletRegistrationBean> getBeanType() {
                    return ServletRegistrationBean.class;
                }

                @Override
                public Object postProcessBeforeInitialization(ServletRegistrationBean bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(ServletRegistrationBean bean, String beanName) throws BeansException {
                    // Matching is case-insensitive, so DispatcherServlet and dispatcherServlet
                    // both match; load-on-startup 1 makes the container initialise that servlet at
                    // startup rather than on its first request.
                    if (bean.getServletName().equalsIgnoreCase("dispatcherServlet")) {
                        bean.setLoadOnStartup(1);
                    }
                    return bean;
                }
            };
        }
    }

    /**
     * Unlike the other nested configurations it has no class or web condition, and it reacts to
     * EmbeddedServletContainerInitializedEvent.
     */
    @Configuration
    public static class SpringMvcInitConfiguration implements ApplicationListener<EmbeddedServletContainerInitializedEvent> {

        @Override
        public void onApplicationEvent(EmbeddedServletContainerInitializedEvent event) {
            // The port the embedded container actually bound, used to call the application itself.
            int port = event.getEmbeddedServletContainer().getPort();
            // Connect timeout 200 ms, read timeout 5 s and 100 ms to lease a connection from a
            // pool capped at one connection, with automatic retries and cookies turned off.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(200)
                            .setSocketTimeout(5000)
                            .setConnectionRequestTimeout(100)
                            .build())
                    .setMaxConnPerRoute(1)
                    .setMaxConnTotal(1)
                    .setUserAgent("BelreZoInit")
                    .disableAutomaticRetries()//禁用失败自动重试
                    .disableCookieManagement()//禁用cookie管理
                    .build()) {
                HttpGet monitorCheckReq = new HttpGet("http://localhost:" + port + "/monitor/check");

                // The response is closed unread; only the round trip through the application
                // matters.
                try (CloseableHttpResponse resp = httpClient.execute(monitorCheckReq)) {

                }
            } catch (IOException e) {
                logger.warn("init self failed", e);
            }
            // Runs after the try block, so the application is marked in service even when the
            // self-call failed and was only logged.
            BootMonitorCheckFilter.setInService(true);
        }
    }

    @Configuration
    @ConditionalOnClass(value = {EchoService.class})
    public static class DubboPostProcessorConfiguration {

        @Bean
        public AsyncSpecifiedBeanPostProcessor dubboPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<EchoService>() {

                @Override
                public Class<EchoService> getBeanType() {
                    return EchoService.class;
                }

                @Override
                @SuppressWarnings("fenix-skip-lint")
                public void postProcessAfterInitialization(EchoService echoService, String beanName) {
                    try {
                        // Failures are logged and not rethrown, so the exception does not leave
                        // this method.
                        echoService.$echo("OK");//test reference, but not for proxy
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }

                }
            };
        }
    }

    /**
     * Needs both Spring JDBC's CannotGetJdbcConnectionException and DBCP2's BasicDataSource on the
     * classpath, though the check itself applies to any DataSource bean.
     */
    @Configuration
    @ConditionalOnClass(value = {CannotGetJdbcConnectionException.class, BasicDataSource.class})
    public static class DataSourcePostProcessorConfiguration {

        @Bean
        public AsyncSpecifiedBeanPostProcessor dataSourcePostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<DataSource>() {

                @Override
                public Class<DataSource> getBeanType() {
                    return DataSource.class;
                }

                @Override
                public void postProcessAfterInitialization(DataSource dataSource, String beanName) {
                    Connection conn = null;
                    try {
                        //close the connection immediately
                        conn = dataSource.getConnection();
                    } catch (SQLException e) {
                        throw new CannotGetJdbcConnectionException("Could not get JDBC Connection", e);
                    } finally {
                        // The connection exists only to prove the pool can connect, so it is
                        // closed at once and a failure to close is ignored.
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (SQLException e) {
                            }
                        }
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(value = {RedisTemplate.class})
    public static class RedisPostProcessorConfiguration {

        @Bean
        public AsyncSpecifiedBeanPostProcessor redisPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<RedisTemplate>() {

                @Override
                public Class<RedisTemplate> getBeanType() {
                    return RedisTemplate.class;
                }

                @Override
                public void postProcessAfterInitialization(RedisTemplate redisTemplate, String beanName) {
                    try {
                        redisTemplate.execute(new RedisCallback() {
                            @Override
                            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                                Jedis jedis = (Jedis) connection.getNativeConnection();
                                // Reads an arbitrary key just to make a round trip; the value, or
                                // null when the key is absent, is discarded.
                                return jedis.get("justForInitTest");
                            }

                        });
                    } catch (Exception e) {
                        // Failures are rethrown unless the connection factory is a
                        // JedisConnectionFactory, in which case they are logged with bean name,
                        // host and port instead.
                        if (!(redisTemplate.getConnectionFactory() instanceof JedisConnectionFactory)) {
                            throw e;
                        }
                        //print logger for troubleshooting
                        JedisConnectionFactory cf = (JedisConnectionFactory) redisTemplate.getConnectionFactory();
                        logger.error("Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}",
                                beanName,
                                cf.getHostName(), cf.getPort(), e);
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(value = {ElasticsearchOperations.class})
    public static class ElasticSearchPostProcessorConfiguration {

        @Bean
        public AsyncSpecifiedBeanPostProcessor elasticSearchPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<ElasticsearchOperations>() {

                @Override
                public Class<ElasticsearchOperations> getBeanType() {
                    return ElasticsearchOperations.class;
                }

                @Override
                public void postProcessAfterInitialization(ElasticsearchOperations elasticsearchOperations, String beanName) {
                    // There is no try/catch here, so an Elasticsearch failure leaves this method
                    // as an exception, unlike the MongoDB and HBase checks.
                    elasticsearchOperations.indexExists("justForTest");
                }
            };
        }

    }

    @Configuration
    @ConditionalOnClass(value = {MongoOperations.class})
    public static class MongoDbPostProcessorConfiguration {

        @Bean
        public AsyncSpecifiedBeanPostProcessor mongoDbPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<MongoOperations>() {

                @Override
                public Class<MongoOperations> getBeanType() {
                    return MongoOperations.class;
                }

                @Override
                public void postProcessAfterInitialization(MongoOperations mongoOperations, String beanName) {
                    try {
                        // Looks up id 1 in test_collection only to reach the server; an empty
                        // result is not an error, and any exception is logged.
                        mongoOperations.findOne(Query.query(Criteria.where("id").is("1")), String.class, "test_collection");
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass(value = {HbaseTemplate.class})
    public static class HbasePostProcessorConfiguration {

        @Bean
        public AsyncSpecifiedBeanPostProcessor hbasePostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<HbaseTemplate>() {

                @Override
                public Class<HbaseTemplate> getBeanType() {
                    return HbaseTemplate.class;
                }

                @SuppressWarnings("fenix-skip-lint")
                @Override
                public void postProcessAfterInitialization(HbaseTemplate hbaseTemplate, String beanName) {
                    try {
                        // Reads row 1 of the hbase:meta table; the mapper returns null and the
                        // result is discarded, since only reaching HBase matters.
                        hbaseTemplate.get("hbase:meta", "1", new RowMapper<String>() {

                            @Override
                            public String mapRow(Result result, int rowNum) throws Exception {
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }

    }

}
