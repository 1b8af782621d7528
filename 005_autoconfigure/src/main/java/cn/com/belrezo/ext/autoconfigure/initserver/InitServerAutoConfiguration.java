/*
 * Runs startup checks and warm-up work for a Spring Boot application. When the configuration is
 * constructed, init stores the context in MainApplicationContextHolder, then checks the classpath:
 * a BeanUtils.copy probe, a minimum wolf version, spring-data-redis new enough to have Expiration,
 * and the banned Spring Boot 1.5.19 and Jedis 2.9.1. Any failed check throws IllegalStateException
 * and stops startup. A runner bean publishes MainContextRefreshedEvent; two listeners then warn
 * about servlet filters outside a prefix whitelist, request this server's own /monitor/check and
 * mark the server in service. Conditional nested configurations add processors that touch each
 * Dubbo, DataSource, Redis, Elasticsearch, Mongo or HBase bean once.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.JarVersionUtils;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;
import cn.com.talrevex.wolf.utils.BeanUtils;
import cn.com.talrevex.wolf.utils.ConcurrentUtils;
import cn.com.belrezo.ext.autoconfigure.core.AsyncSpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.data.redis.RedisProperties;
import cn.com.belrezo.ext.autoconfigure.web.ServerStatusHolder;

import com.alibaba.dubbo.rpc.service.EchoService;
import com.google.common.base.Joiner;

import io.lettuce.core.AbstractRedisAsyncCommands;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringBootVersion;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.hadoop.hbase.RowMapper;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

import redis.clients.jedis.Jedis;

@Configuration
public class InitServerAutoConfiguration {
    /**
     * Static so the anonymous processors inside the static nested configurations can log through
     * it.
     */
    private static Logger logger = LoggerFactory.getLogger(InitServerAutoConfiguration.class);

    /**
     * Has no default, so the property must resolve; it is used only to build the localhost URL for
     * the self-request.
     */
    @Value("${server.port}")
    private int port;
    /**
     * The same context is handed to MainApplicationContextHolder and later searched for filter
     * beans.
     */
    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @PostConstruct
    public void init() {
        // Set before any check runs, so the holder has the context even when a later check throws.
        MainApplicationContextHolder._setApplicationContext(applicationContext);
        // The copy is only a probe: its result is discarded, and any exception is rethrown with a
        // hint about a conflicting cglib jar.
        RedisProperties rp = new RedisProperties();
        try {
            BeanUtils.copy(rp, RedisProperties.class);
        } catch (Exception e) {
            throw new IllegalStateException("尝试调用BeanUtils.copy方法时失败，请检查cglib库是否存在jar包冲突，只保留cglib:cglib依赖即可", e);
        }

        // 检测wolf的版本
        String wolfVersion = JarVersionUtils.getJarVersion(ConcurrentUtils.class);
        // A blank version, when the jar's version cannot be read, is rejected the same way as one
        // that does not pass the 2.2.23 comparison.
        if (StringUtils.isBlank(wolfVersion) || !JarVersionUtils.isJarVersionEqualOrGreaterThan(wolfVersion, "2.2.23")) {
            throw new IllegalStateException("检测到wolf版本过低，请去掉对('cn.com.talrevex:wolf')的依赖，由spring-boot-ext来统一管理wolf的版本");
        }

        // 检测spring-data-redis的版本
        checkSpringDataRedisVersion();

        // 检测spring boot的版本
        checkSpringBootVersion();

    }

    /**
     * Passes silently when spring-data-redis is absent; only when RedisConnection loads must the
     * Expiration class also load.
     */
    private void checkSpringDataRedisVersion() {
        boolean isRedisClassExists = false;
        try {
            Class.forName("org.springframework.data.redis.connection.RedisConnection");
            isRedisClassExists = true;
        } catch (ClassNotFoundException e) {
            // do nothing
        }

        if (isRedisClassExists) {
            try {
                Class.forName("org.springframework.data.redis.core.types.Expiration");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("检测到spring-data-redis版本过低，请去掉" +
                        "对spring-data-redis的版本号指定，由spring-boot-ext来统一管理spring-data-redis的版本");
            }
        }
    }

    private void checkSpringBootVersion() {
        // Only this exact version string is rejected; other 1.5.x versions pass.
        if ("1.5.19.RELEASE".equals(SpringBootVersion.getVersion())) {
            throw new IllegalStateException("检测到当前项目使用的spring-boot版本为" +
                    "1.5.19.RELEASE，该版本引入的jedis版本存在严重问题，会导致redis连接泄露，请勿使用该版本!");
        }

        // Stays null when Jedis is not on the classpath, so getJedisVersion is consulted only when
        // Jedis is present.
        Class jedisClass = null;
        try {
            jedisClass = Class.forName("redis.clients.jedis.Jedis");
        } catch (ClassNotFoundException e) {

        }

        if (jedisClass != null && "2.9.1".equals(JarVersionUtils.getJedisVersion())) {
            throw new IllegalStateException("检测到当前项目使用的jedis版本为" +
                    "2.9.1，该jedis版本存在严重问题，会导致redis连接泄露，请勿使用该版本!");
        }
    }

    @Bean
    public ApplicationRunner mainContextRefreshedEventPublishApplicationRunner() {
        // ApplicationRunner beans run after the context has been refreshed, so listeners of the
        // published event see fully built beans.
        return new MainContextRefreshedEventPublishApplicationRunner();
    }

    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed() {
        // Only logs warnings; nothing here stops startup.
        checkFilters();
    }

    private void checkFilters() {
        Map<String, Filter> filtersMap = null;
        Map<String, FilterRegistrationBean> filterRegistrationBeanMap = null;
        try {
            // Without the servlet API on the classpath the method returns at once and checks
            // nothing.
            Class.forName("javax.servlet.Filter");

            // Each lookup fails on its own: the failure is logged and that map stays null, and the
            // other lookup still runs.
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
        } catch (ClassNotFoundException e) {
            return;
        }

        List<Filter> allFilters = new ArrayList<>();
        if (filtersMap != null) {
            allFilters.addAll(filtersMap.values());
        }

        // A registration bean adds the filter it wraps. A filter that is both a bean and wrapped
        // is added twice, so its name can repeat in the warning.
        if (filterRegistrationBeanMap != null && !filterRegistrationBeanMap.isEmpty()) {
            for (FilterRegistrationBean registrationBean : filterRegistrationBeanMap.values()) {
                allFilters.add(registrationBean.getFilter());
            }
        }

        // check
        List<String> unexpectedFilterClassNames = new ArrayList<>();
        for (Filter filter : allFilters) {
            String className = filter.getClass().getName();
            // Prefix whitelist: org.springframework.web.filter.CharacterEncodingFilter passes,
            // while a class such as com.example.AuthFilter is collected.
            if (!className.startsWith("org.springframework.") && !className.startsWith("cn.com.belrezo.")
                    && !className.startsWith("brave.servlet.") && !className.startsWith("com.sun.jersey")) {
                unexpectedFilterClassNames.add(className);
            }
        }

        // The names are joined with commas into one warning line.
        if (!unexpectedFilterClassNames.isEmpty()) {
            if (logger.isWarnEnabled()) {
                logger.warn("检测到您的项目中使用了Filter，请尽量使用HandlerInterceptor来代替Filter," +
                        "以避免线上压测出现问题，避免拦截spring-boot-starter-actuator的endpoint;您使用到的Filter类有如下这些: {}",
                        Joiner.on(",").join(unexpectedFilterClassNames));
            }
        }
    }

    /**
     * Static, so Spring can create this bean without first creating the enclosing configuration
     * instance.
     */
    @Bean
    public static BeanPostProcessorOfSpecified specifiedBeanPostProcessor() {
        return new BeanPostProcessorOfSpecified();
    }

    @Bean
    public ApplicationListenerForAsyncSpecified asyncSpecifiedBeanPostProcessorConfigurer(BeanPostProcessorOfSpecified specifiedBeanPostProcessor) {
        // Injecting the processor bean as a parameter ensures it exists before the listener is
        // built from the map it exposes.
        return new ApplicationListenerForAsyncSpecified(specifiedBeanPostProcessor.getAsyncProcessor2BeansMap());
    }

    /**
     * Active only in servlet web applications that have ServletRegistrationBean on the classpath.
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass(ServletRegistrationBean.class)
    public static class SpringServletInitConfiguration {

        /**
         * Static for the same reason as specifiedBeanPostProcessor.
         */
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
                    // The name match ignores case. A load-on-startup of 1 makes the servlet
                    // container initialize the dispatcher at startup instead of on the first
                    // request.
                    if (bean.getServletName().equalsIgnoreCase("dispatcherServlet")) {
                        // 设置dispatcherServlet立即加载
                        bean.setLoadOnStartup(1);
                    }

                    return bean;
                }
            };
        }
    }

    /**
     * 该监听器使用最低优先级，尽量保证在该事件的其它监听器执行完之后再执行
     */
    @EventListener(MainContextRefreshedEvent.class)
    @Order(Integer.MAX_VALUE)
    public void onMainContextRefreshed(final MainContextRefreshedEvent event) {
        // 请求一次自身的/monitor/check，之后标记为可提供服务
        try {
            // Client settings: 200 ms to connect, 5 s to read, 100 ms to wait for a pooled
            // connection, one connection in total, and no retries, cookies or redirects.
            try (CloseableHttpClient httpClient =
                        HttpClientBuilder.create()
                                .setDefaultRequestConfig(
                                        RequestConfig.custom()
                                                .setConnectTimeout(200)
                                                .setSocketTimeout(5000)
                                                .setConnectionRequestTimeout(100)
                                                .build())
                                .setMaxConnPerRoute(1)
                                .setMaxConnTotal(1)
                                .setUserAgent("BelreZoInit")
                                .disableAutomaticRetries()
                                .disableCookieManagement()
                                .disableRedirectHandling()
                                .evictExpiredConnections()
                                .build()) {
                HttpGet monitorCheckReq = new HttpGet("http://localhost:" + port + "/monitor/check");
                try (CloseableHttpResponse ignored = httpClient.execute(monitorCheckReq)) {

                }
            }
        } catch (IOException e) {
            // Only IOException is caught and logged. A RuntimeException from the client skips the
            // in-service flag below.
            logger.warn("init self failed", e);
        }

        // Reached whether the self-request succeeded, returned an error status or failed with
        // IOException.
        ServerStatusHolder.setInService(true);
    }

    /**
     * Active only when Dubbo's EchoService class is on the classpath.
     */
    @Configuration
    @ConditionalOnClass(EchoService.class)
    public static class DubboPostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor dubboPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<EchoService>() {

                @Override
                public Class<EchoService> getBeanType() {
                    return EchoService.class;
                }

                @Override
                public void postProcessAfterInitialization(EchoService echoService, String beanName) {
                    try {
                        // One echo round trip per EchoService bean opens the remote connection.
                        // Failures are only logged.
                        echoService.$echo("OK");
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    /**
     * Needs both the JDBC exception class and DataSource on the classpath.
     */
    @Configuration
    @ConditionalOnClass({CannotGetJdbcConnectionException.class, DataSource.class})
    public static class DataSourcePostInitProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor dataSourceInitPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<DataSource>() {

                @Override
                public Class<DataSource> getBeanType() {
                    return DataSource.class;
                }

                @Override
                public void postProcessAfterInitialization(final DataSource dataSource, String beanName) {
                    // Opens one connection and closes it at once. Unlike the other processors, a
                    // SQLException here is rethrown as CannotGetJdbcConnectionException, while an
                    // error on close is ignored.
                    Connection conn = null;
                    try {

                        //这里尝试打开一个Connection
                        conn = dataSource.getConnection();
                    } catch (SQLException e) {
                        throw new CannotGetJdbcConnectionException("Could not get JDBC Connection",
                                e);
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (SQLException e1) {
                                // ignore
                            }
                        }

                    }
                }
            };
        }


    }

    @Configuration
    @ConditionalOnClass(RedisTemplate.class)
    public static class RedisPostProcessorConfiguration {
        /**
         * Resolved once when the class is loaded; null means that Redis client is absent, and the
         * matching branch in the callback is skipped.
         */
        private static final Class JEDIS_CONN_CLASS;
        private static final Class LETTUCE_CONN_CLASS;

        static {

            Class lettuceConnClass = null;
            try {
                lettuceConnClass = Class.forName("io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands");
            } catch (ClassNotFoundException e) {
                // ignore
            }
            LETTUCE_CONN_CLASS = lettuceConnClass;

            Class jedisConnClass = null;
            try {
                jedisConnClass = Class.forName("redis.clients.jedis.Jedis");
            } catch (ClassNotFoundException e) {
                // ignore
            }
            JEDIS_CONN_CLASS = jedisConnClass;
        }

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
                        // 通过原生连接直接访问redis进行检测
                        redisTemplate.execute(new RedisCallback() {
                            @Override
                            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                                Object obj = connection.getNativeConnection();
                                // Jedis branch: a single GET of a fixed key; the value is
                                // irrelevant, only the round trip matters.
                                if (JEDIS_CONN_CLASS != null && JEDIS_CONN_CLASS.isAssignableFrom(obj.getClass())) {
                                    Jedis jedis = (Jedis) obj;
                                    // 立马检测一次
                                    return jedis.get("justForInitTest");
                                }
                                // Lettuce branch: the native connection is treated as async
                                // commands. Its underlying stateful connection issues a
                                // synchronous GET, then an async GET is awaited for up to 1000
                                // seconds. Any failure in that wait becomes
                                // RedisConnectionFailureException.
                                if (LETTUCE_CONN_CLASS != null && LETTUCE_CONN_CLASS.isAssignableFrom(obj.getClass())) {
                                    final RedisClusterAsyncCommands<byte[], byte[]> redisAsyncConn = (RedisClusterAsyncCommands<byte[], byte[]>) obj;
                                    StatefulRedisConnection<byte[], byte[]> statefulRedisConnection = (StatefulRedisConnection<byte[], byte[]>) ((AbstractRedisAsyncCommands) redisAsyncConn).getConnection();
                                    RedisCommands<byte[], byte[]> redisCommands = statefulRedisConnection.sync();
                                    redisCommands.get("justForInitTest".getBytes());
                                    try {
                                        return redisAsyncConn.get("justForInitTest".getBytes()).get(1000L, TimeUnit.SECONDS);
                                    } catch (Exception e) {
                                        throw new RedisConnectionFailureException("", e);
                                    }
                                }
                                // An unrecognized native connection is not checked, and the
                                // callback returns null.
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        // For Jedis or Lettuce factories a failure is logged with bean name, host
                        // and port, and startup goes on. For any other factory the exception is
                        // rethrown.
                        if (redisTemplate.getConnectionFactory() instanceof JedisConnectionFactory) {
                            JedisConnectionFactory cf = (JedisConnectionFactory) redisTemplate.getConnectionFactory();
                            logger.error("" +
                                            "Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}" +
                                            "",
                                    beanName, cf.getHostName(), cf.getPort(),
                                    e
                            );
                        } else if (redisTemplate.getConnectionFactory() instanceof LettuceConnectionFactory) {
                            LettuceConnectionFactory cf = (LettuceConnectionFactory) redisTemplate.getConnectionFactory();
                            logger.error("" +
                                            "Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}" +
                                            "",
                                    beanName, cf.getHostName(), cf.getPort(),
                                    e
                            );
                        } else {
                            throw e;
                        }
                    }
                }
            };
        }
    }

    /**
     * Active only when ElasticsearchOperations is on the classpath.
     */
    @Configuration
    @ConditionalOnClass(ElasticsearchOperations.class)
    public static class ElasticSearchPostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor elasticSearchPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<ElasticsearchOperations>() {
                @Override
                public Class<ElasticsearchOperations> getBeanType() {
                    return ElasticsearchOperations.class;
                }

                // Checks whether a fixed index name exists. No exception is caught here, so a
                // failure leaves this method.
                @Override
                public void postProcessAfterInitialization(ElasticsearchOperations elasticsearchOperations, String beanName) {
                    // 访问一次es进行检测
                    elasticsearchOperations.indexExists("justForTest");
                }
            };
        }
    }

    /**
     * Active only when MongoOperations is on the classpath.
     */
    @Configuration
    @ConditionalOnClass(MongoOperations.class)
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
                        //直接读一下数据库，无论是否有数据，但至少确保mongo是连得上的
                        mongoOperations.findOne(Query.query(Criteria.where("id").is("1")), String.class, "test_collection");
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    /**
     * Active only when HbaseTemplate is on the classpath.
     */
    @Configuration
    @ConditionalOnClass(HbaseTemplate.class)
    public static class HbasePostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor hbasePostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<HbaseTemplate>() {
                @Override
                public Class<HbaseTemplate> getBeanType() {
                    return HbaseTemplate.class;
                }

                @Override
                public void postProcessAfterInitialization(HbaseTemplate hbaseTemplate, String beanName) {
                    try {
                        //直接读一下数据库，无论是否有数据，但至少确保hbase是连得上的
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
