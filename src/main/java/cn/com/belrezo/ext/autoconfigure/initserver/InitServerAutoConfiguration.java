/*
 * Runs startup guards and warm-ups for a Spring Boot application. After injection it stores the
 * context in a static holder. It then fails startup with IllegalStateException when a classpath
 * library is too old or a known-bad version, or when local host lookup is slow under the dev
 * profile. On MainContextRefreshedEvent it logs a warning about servlet filters from unexpected
 * packages, sends one request to the server's own /monitor/check and then marks the service as in
 * service. Nested conditional configurations add post-processors: one sets the dispatcher servlet
 * to load on startup, and others open a connection or run a throwaway query against each
 * DataSource, RedisTemplate, Elasticsearch, MongoDB and HBase bean, so connection problems show up
 * during startup.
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

import com.google.common.base.Joiner;
import com.mysql.cj.jdbc.Driver;

import io.lettuce.core.AbstractRedisAsyncCommands;
import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;
import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;
import io.lettuce.core.cluster.api.sync.RedisAdvancedClusterCommands;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.servlet.Filter;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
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
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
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

/**
 * <pre>
 * 初始化根容器，并进行一些检查
 * </pre>
 *
 */
@Configuration
@AutoConfigureOrder(Integer.MIN_VALUE)
public class InitServerAutoConfiguration {

    private static Logger logger = LoggerFactory.getLogger(InitServerAutoConfiguration.class);

    /**
     * Has no default value, so server.port must resolve or the bean cannot be created; it is only
     * used to build the self-request URL.
     */
    @Value("${server.port}")
    private int port;

    /**
     * Used to read the active profiles, to look up filter beans, and stored in the static holder.
     */
    @Autowired
    private ConfigurableApplicationContext applicationContext;

    /**
     * Runs once after injection; the checks run in sequence, and the first one that throws aborts
     * context startup, so later checks are skipped.
     */
    @PostConstruct
    public void init() {

        // Stored before any check runs, so the holder is set even when a later check throws.
        MainApplicationContextHolder._setApplicationContext(applicationContext);

        RedisProperties rp = new RedisProperties();
        // The copy of an empty RedisProperties is only a probe and its result is discarded; any
        // exception from it, whatever its cause, is rethrown wrapped in IllegalStateException.
        try {
            /*
             * 提前调用BeanUtils.copy，以便在启动期间暴露cglib的jar包冲突问题
             */
            BeanUtils.copy(rp,RedisProperties.class);
        } catch (Exception e) {
            throw new IllegalStateException("尝试调用BeanUtils.copy方法时失败，请检查cglib库是否存在jar包冲突，只保留cglib:cglib依赖即可", e);
        }

        // Reads the version of the jar that contains ConcurrentUtils.
        String wolfVersion = JarVersionUtils.getJarVersion(ConcurrentUtils.class);
        // Unlike the fastjson and MySQL checks, a blank version fails here too; if the helper
        // compares as its name says, "2.2.38" throws and "2.2.39" passes.
        if (StringUtils.isBlank(wolfVersion) || !JarVersionUtils.isJarVersionEqualOrGreaterThan(wolfVersion, "2.2.39")) {
            throw new IllegalStateException("检测到wolf版本过低，请去掉对('cn.com.talrevex:wolf')的依赖，由spring-boot-ext来统一管理wolf的版本");
        }

        /*
         * dev环境下检查获取本机host是否超时
         */
        checkInetAddress();

        /*
         * 检查spring-data-redis版本是否合适
         */
        checkSpringDataRedisVersion();

        /*
         * 检查spring-boot以及jedis的版本
         */
        checkSpringBootVersion();

        /*
         * 检查mysql-connector-java的版本
         */
        checkMysqlVersion();

        /*
         * 检查fastjson的版本
         */
        checkFastjsonVersion();
    }

    /**
     * Only times the lookups when "dev" is among the active profiles; otherwise it returns without
     * touching the network.
     */
    private void checkInetAddress() {
        String[] profiles = applicationContext.getEnvironment().getActiveProfiles();
        for (String env : profiles) {
            if ("dev".equals(env)) {
                // Both lookups are timed together, and UnknownHostException is swallowed, so only
                // the elapsed time decides the outcome.
                long s = System.currentTimeMillis();
                try {
                    InetAddress.getLocalHost().getHostAddress();
                    InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException ignore) {
                }
                long e = System.currentTimeMillis();
                // The comparison is strictly greater, so 500 ms passes and 501 ms throws.
                if ((e - s) > 500) {
                    throw new IllegalStateException(
                            "检测到获取host超时，请配置hosts，参考：http://docs.example/pages/viewpage.action?pageId=33995153");
                }
            }
        }
    }

    /**
     * Does nothing when spring-data-redis is absent; when it is present, a missing Expiration
     * class is taken to mean the library is too old.
     */
    private void checkSpringDataRedisVersion() {
        boolean isRedisClassExists = false;
        try {
            Class.forName("org.springframework.data.redis.connection.RedisConnection");
            isRedisClassExists = true;
        } catch (ClassNotFoundException e) {
        }

        if (isRedisClassExists) {
            try {
                Class.forName("org.springframework.data.redis.core.types.Expiration");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(
                        "检测到spring-data-redis版本过低，请去掉对spring-data-redis的版本号指定，由spring-boot-ext来统一管理spring-data-redis的版本");
            }
        }
    }

    private void checkFastjsonVersion() {
        boolean isFastJsonClassExists = false;
        Class<?> fastJsonClass = null;
        try {
            fastJsonClass = Class.forName("com.alibaba.fastjson.JSON");
            isFastJsonClassExists = true;
        } catch (ClassNotFoundException e) {
        }

        if (isFastJsonClassExists) {
            // The loaded fastjson version is checked; sec-fixed versions, and an unknown version, pass.
            final String fastjsonVersion = JarVersionUtils.getJarVersion(fastJsonClass);
            // For example "1.2.68" throws, "1.2.68.sec10" passes because it contains ".sec", and
            // "1.2.69" passes the comparison.
            if (!StringUtils.isBlank(fastjsonVersion) && !fastjsonVersion.contains(".sec")
                    && !JarVersionUtils.isJarVersionEqualOrGreaterThan(fastjsonVersion, "1.2.69")) {
                throw new IllegalStateException(
                        "检测到fastjson版本过低，建议去掉对fastjson的版本号指定，由spring-boot-ext来统一管理fastjson的版本");
            }
        }
    }

    /**
     * Both checks are exact string matches against a single version; any other Spring Boot or
     * Jedis version passes.
     */
    private void checkSpringBootVersion() {
        if ("1.5.19.RELEASE".equals(SpringBootVersion.getVersion())) {
            throw new IllegalStateException("检测到当前项目使用的spring-boot版本为1.5.19.RELEASE，该版本引入的jedis版本存在严重问题，会导致redis连接泄露，请勿使用该版本!");
        }
        Class<?> jedisClass = null;
        try {
            jedisClass = Class.forName("redis.clients.jedis.Jedis");
        } catch (ClassNotFoundException e) {
        }
        // The Jedis version is only consulted when the Jedis class can be loaded, so projects
        // without Jedis skip this check.
        if (null != jedisClass) {
            if ("2.9.1".equals(JarVersionUtils.getJedisVersion())) {
                throw new IllegalStateException("检测到当前项目使用的jedis版本为2.9.1，该jedis版本存在严重问题，会导致redis连接泄露，请勿使用该版本!");
            }
        }
    }

    /**
     * The version comes from the Implementation-Version attribute of the driver package; a null
     * package or a missing attribute leaves it null, which passes.
     */
    private void checkMysqlVersion() {
        Class<?> mysqlDriverClass = null;
        try {
            mysqlDriverClass = Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
        }
        // Driver.class is only touched after forName has found the class, so projects without the
        // driver skip the check.
        if (null != mysqlDriverClass) {
            String version = null;
            Package pkg = Driver.class.getPackage();
            if (pkg != null) {
                version = pkg.getImplementationVersion();
            }
            // For example "5.1.44" throws, while "5.1.45" and "8.0.x" pass, if the helper compares
            // as its name says.
            if (!StringUtils.isBlank(version) && !JarVersionUtils.isJarVersionEqualOrGreaterThan(version, "5.1.45")) {
                throw new IllegalStateException("检测到当前项目使用的 mysql-connector-java 版本为" + version + "，请升级到5.1.45或以上版本(建议去掉对mysql-connector-java的版本号指定，由spring-boot-ext来统一管理mysql-connector-java的版本)!");
            }
        }
    }

    @Bean
    public ApplicationRunner mainContextRefreshedEventPublishApplicationRunner() {
        return new MainContextRefreshedEventPublishApplicationRunner();
    }

    @Bean
    public ApplicationRunner finalContextRefreshedEventPublishApplicationRunner() {
        return new FinalContextRefreshedEventPublishApplicationRunner();
    }

    /**
     * Listens to the same event as the overload below, which does the warm-up request; this one
     * only inspects filters.
     */
    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed() {
        checkFilters();
    }

    /**
     * Only logs a warning; it never fails startup, and it returns early when the servlet API is
     * not on the classpath.
     */
    private void checkFilters() {
        Map<String, Filter> filtersMap;
        Map<String, FilterRegistrationBean> filterRegistrationBeanMap;
        try {
            Class.forName("javax.servlet.Filter");
            // Assigned null here so both variables are definitely assigned even when a
            // getBeansOfType call below throws.
            filtersMap = null;
            filterRegistrationBeanMap = null;
        } catch (ClassNotFoundException e) {
            return;
        }
        try {
            // A failed lookup is logged and leaves the map null, which the null checks below treat
            // as "no filters".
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
            // Also collects the filters wrapped in registration beans; a filter that is both a
            // bean and wrapped is added twice and can appear twice in the warning.
            for (FilterRegistrationBean b : filterRegistrationBeanMap.values()) {
                allFilters.add(b.getFilter());
            }
        }

        List<String> unexpectedFilterClassNames = new ArrayList<>();
        for (Filter filter : allFilters) {
            String className = filter.getClass().getName();
            // Filters whose class starts with one of these prefixes are accepted; for example
            // com.example.AuthFilter is reported, while
            // org.springframework.web.filter.CharacterEncodingFilter is not.
            if (!className.startsWith("org.springframework.")
                    && !className.startsWith("cn.com.belrezo.")
                    && !className.startsWith("brave.servlet.")
                    && !className.startsWith("com.sun.jersey")) {
                unexpectedFilterClassNames.add(className);
            }
        }

        // The isWarnEnabled check avoids building the joined list when the warning would be
        // discarded.
        if (!unexpectedFilterClassNames.isEmpty() && logger.isWarnEnabled()) {
            logger.warn("检测到您的项目中使用了Filter，"
                            + "请尽量使用HandlerInterceptor来代替Filter,"
                            + "以避免线上压测出现问题，避免拦截spring-boot-starter-actuator的endpoint;"
                            + "您使用到的Filter类有如下这些: {}",
                    Joiner.on(",").join(unexpectedFilterClassNames)
            );
        }
    }

    /**
     * Declared static so Spring can create this post-processor early without instantiating the
     * enclosing configuration.
     */
    @Bean
    public static BeanPostProcessorOfSpecified specifiedBeanPostProcessor() {
        return new BeanPostProcessorOfSpecified();
    }

    @Bean
    public ApplicationListenerForAsyncSpecified asyncSpecifiedBeanPostProcessorConfigurer(
            BeanPostProcessorOfSpecified specifiedBeanPostProcessor) {
        // The listener receives the map of async processors to beans that the post-processor
        // collects while beans are initialized.
        return new ApplicationListenerForAsyncSpecified(specifiedBeanPostProcessor.getAsyncProcessor2BeansMap());
    }

    /**
     * Only active in servlet web applications where ServletRegistrationBean is on the classpath.
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass(ServletRegistrationBean.class)
    public static class SpringServletInitConfiguration {
        /**
         * Static for the same early-creation reason as the post-processor above.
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
                    // Leaves the bean unchanged before initialization; the only change happens
                    // after initialization.
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(ServletRegistrationBean bean, String beanName) throws BeansException {
                    // 修改 dispatcherServlet 的 loadOnStartup 为1，使其在启动时即加载
                    if (bean.getServletName().equalsIgnoreCase("dispatcherServlet")) {
                        bean.setLoadOnStartup(1);
                    }
                    return bean;
                }
            };
        }
    }

    /**
     * 请求一次自身的 /monitor/check 进行预热，之后将服务标记为在线。
     * {@link ServerStatusHolder#setInService(boolean)}
     */
    @EventListener(MainContextRefreshedEvent.class)
    @Order(Integer.MAX_VALUE)
    public void onMainContextRefreshed(MainContextRefreshedEvent event) {
        // The client is built for a single request: 200 ms to connect, 100 ms to get a pooled
        // connection, 5 s to read, one connection at most, and no retries, cookies or redirects.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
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
            // Targets the local server on the configured server.port.
            HttpGet monitorCheckReq = new HttpGet("http://localhost:" + port + "/monitor/check");
            // The status code is not inspected, so any response counts as a completed warm-up; the
            // response is closed at once.
            CloseableHttpResponse resp = httpClient.execute(monitorCheckReq);
            resp.close();
        } catch (IOException e) {
            // Failures are only logged, not rethrown.
            logger.warn("init self failed", e);
        }
        // Marked in service whether or not the warm-up request succeeded.
        ServerStatusHolder.setInService(true);
    }

    @Configuration
    @ConditionalOnClass({CannotGetJdbcConnectionException.class, javax.sql.DataSource.class})
    public static class DataSourcePostInitProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor dataSourceInitPostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<javax.sql.DataSource>() {
                @Override
                public Class<javax.sql.DataSource> getBeanType() {
                    return javax.sql.DataSource.class;
                }

                @Override
                public void postProcessAfterInitialization(javax.sql.DataSource dataSource, String beanName) {
                    java.sql.Connection conn = null;
                    try {
                        conn = dataSource.getConnection();
                    } catch (SQLException e) {
                        throw new CannotGetJdbcConnectionException("Could not get JDBC Connection", e);
                    } finally {
                        // The connection is closed in finally so the probe never keeps a pooled
                        // connection; errors from close are ignored.
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (SQLException ignore) {
                            }
                        }
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass({RedisTemplate.class})
    public static class RedisPostProcessorConfiguration {

        // Each field is resolved once, when this nested class is initialized, and stays null when
        // its library is not on the classpath.
        private static final Class JEDIS_CONN_CLASS;
        private static final Class LETTUCE_CONN_CLASS;

        static {
            Class lettuceConnClass = null;
            try {
                // The native Lettuce connection is matched against this async commands interface,
                // not against a connection class.
                lettuceConnClass = Class.forName("io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands");
            } catch (ClassNotFoundException e) {
            }
            LETTUCE_CONN_CLASS = lettuceConnClass;

            Class jedisConnClass = null;
            try {
                jedisConnClass = Class.forName("redis.clients.jedis.Jedis");
            } catch (ClassNotFoundException e) {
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
                @SuppressWarnings("unchecked")
                public void postProcessAfterInitialization(RedisTemplate redisTemplate, String beanName) {
                    try {
                        // execute lends the callback a connection for the duration of the call, so
                        // the probe uses the template's own connection factory.
                        redisTemplate.execute(new RedisCallback() {
                            @Override
                            public Object doInRedis(RedisConnection connection) throws DataAccessException {
                                // Chooses a probe by the runtime type of the native connection; a
                                // GET on a fixed key is enough to force a round trip, and its
                                // value is ignored.
                                Object obj = connection.getNativeConnection();
                                if ((null != JEDIS_CONN_CLASS)
                                        && JEDIS_CONN_CLASS.isAssignableFrom(obj.getClass())) {
                                    //noinspection ConstantConditions
                                    Jedis jedis = (Jedis) obj;
                                    return jedis.get("justForInitTest");

                                } else if ((null != LETTUCE_CONN_CLASS)
                                        && (LETTUCE_CONN_CLASS.isAssignableFrom(obj.getClass()))) {
                                    //noinspection ConstantConditions
                                    RedisClusterAsyncCommands<byte[], byte[]> redisAsyncConn =
                                            (RedisClusterAsyncCommands<byte[], byte[]>) obj;
                                    // The underlying stateful connection decides whether the
                                    // standalone or the cluster sync API issues a GET before the
                                    // async GET below.
                                    StatefulConnection<byte[], byte[]> redisConnection =
                                            ((AbstractRedisAsyncCommands<byte[], byte[]>) redisAsyncConn).getConnection();
                                    if (redisConnection instanceof StatefulRedisConnection) {
                                        StatefulRedisConnection<byte[], byte[]> s = (StatefulRedisConnection<byte[], byte[]>) redisConnection;
                                        RedisCommands<byte[], byte[]> redisCommands = s.sync();
                                        redisCommands.get("justForInitTest".getBytes());
                                    } else if (redisConnection instanceof StatefulRedisClusterConnection) {
                                        StatefulRedisClusterConnection<byte[], byte[]> s = (StatefulRedisClusterConnection<byte[], byte[]>) redisConnection;
                                        RedisAdvancedClusterCommands<byte[], byte[]> redisCommands = s.sync();
                                        redisCommands.get("justForInitTest".getBytes());
                                    }

                                    try {
                                        //带超时等待异步结果，避免一直阻塞
                                        return redisAsyncConn.get("justForInitTest".getBytes()).get(1000, TimeUnit.SECONDS);
                                    } catch (Exception e) {
                                        // Any failure or timeout while waiting is rethrown as
                                        // RedisConnectionFailureException, which the outer catch
                                        // handles.
                                        throw new RedisConnectionFailureException("", e);
                                    }

                                } else {
                                    // Native connections of any other type are not probed.
                                    return null;
                                }
                            }
                        });
                    } catch (Exception e) {
                        // With Jedis or Lettuce factories the failure is logged with host and port
                        // and swallowed, so for example an unreachable Lettuce host logs an error
                        // and startup continues; any other factory rethrows.
                        if (redisTemplate.getConnectionFactory() instanceof JedisConnectionFactory) {
                            JedisConnectionFactory cf = (JedisConnectionFactory) redisTemplate.getConnectionFactory();
                            logger.error("Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}", beanName, cf.getHostName(), cf.getPort(), e);
                        } else if (redisTemplate.getConnectionFactory() instanceof LettuceConnectionFactory) {
                            LettuceConnectionFactory cf = (LettuceConnectionFactory) redisTemplate.getConnectionFactory();
                            logger.error("Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}", beanName, cf.getHostName(), cf.getPort(), e);
                        } else {
                            throw e;
                        }
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass({ElasticsearchOperations.class})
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
                    // Checks a fixed index name; the result is ignored and exceptions are not
                    // caught here, so they propagate to the caller.
                    elasticsearchOperations.indexExists("justForTest");
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass({MongoOperations.class})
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
                        // Looks up id "1" in a fixed collection only to force a round trip; any
                        // error is logged at error level and swallowed.
                        mongoOperations.findOne(Query.query(Criteria.where("id").is("1")),
                                String.class, "test_collection");
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            };
        }
    }

    @Configuration
    @ConditionalOnClass({Connection.class})
    public static class HbasePostProcessorConfiguration {
        @Bean
        public AsyncSpecifiedBeanPostProcessor hbasePostProcessorConfigurer() {
            return new AsyncSpecifiedBeanPostProcessor<Connection>() {
                @Override
                public Class<Connection> getBeanType() {
                    return Connection.class;
                }

                @Override
                public void postProcessAfterInitialization(Connection hbaseConnection, String beanName) {
                    try {
                        // Checks row "1" in table default:test; any failure is logged at info
                        // level and does not stop startup.
                        Table table = hbaseConnection.getTable(TableName.valueOf("default:test"));
                        table.exists(new Get("1".getBytes(StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        logger.info("启动时预热hbase失败", e);
                    }
                }
            };
        }
    }
}
