/*
 * Runs startup checks and warm-ups for a Spring Boot application. When this configuration bean is
 * created, init() stores the context in a static holder, then fails startup with
 * IllegalStateException if the bean copy utility or a library version check fails. On
 * MainContextRefreshedEvent, one listener warns about filters outside known packages and another
 * sends one HTTP GET to the application's own /monitor/check before marking the server in service.
 * Nested configurations, each active only when its library class is present, supply
 * post-processors that touch each DataSource, RedisTemplate, ElasticsearchOperations or
 * HbaseTemplate bean once. The map of asynchronous processors from the specified post-processor is
 * handed to a listener bean.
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
import cn.com.belrezo.ext.autoconfigure.initserver.environment.DeployEnvironment;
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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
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
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.hadoop.hbase.RowMapper;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

import redis.clients.jedis.Jedis;

/**
 * Highest precedence puts this auto-configuration ahead of other auto-configurations in processing
 * order.
 */
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class InitServerAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(InitServerAutoConfiguration.class);

    /**
     * Injected as an int, so a missing or non-numeric server.port fails creation of this bean; it
     * is used only to build the localhost warm-up URL.
     */
    @Value("${server.port}")
    private int port;

    /**
     * Compared only with DEV in checkInetAddress; every other value skips the host lookup timing.
     */
    @Resource
    private DeployEnvironment deployEnvironment;

    /**
     * Handed to the static holder in init() and searched for Filter beans in checkFilters().
     */
    @Autowired
    private ConfigurableApplicationContext applicationContext;

    /**
     * 做一些重要组件的初始化工作，增加一些重要的检测
     */
    @PostConstruct
    public void init() {
        //初始化MainApplicationContextHolder
        MainApplicationContextHolder._setApplicationContext(applicationContext);
        //检测BeanUtils.copy是否可用
        RedisProperties rp = new RedisProperties();
        // Copying an empty RedisProperties runs the copy utility once at startup, and any
        // Exception it throws is wrapped and rethrown, so startup stops before other code depends
        // on the utility.
        try {
            BeanUtils.copy(rp, RedisProperties.class);
        } catch (Exception e) {
            throw new IllegalStateException("尝试调用BeanUtils.copy方法时失败，请检查cglib库是否存在jar包冲突，只保留cglib:cglib依赖即可", e);
        }

        //要求wolf2.2.39或以上的版本
        final String wolfVersion = JarVersionUtils.getJarVersion(ConcurrentUtils.class);
        // A blank version also falls to the else branch, so the dependency must report a version
        // that passes the 2.2.39 comparison. The checks then run in this order, and the first
        // failing one throws, which skips the rest and aborts creation of this configuration bean.
        if (!StringUtils.isBlank(wolfVersion) && JarVersionUtils.isJarVersionEqualOrGreaterThan(wolfVersion, "2.2.39")) {
            //init InetAddress
            checkInetAddress();

            checkSpringDataRedisVersion();

            //检测spring boot及jedis的版本
            checkSpringBootVersion();

            checkMysqlVersion();

            checkFastjsonVersion();
        } else {
            throw new IllegalStateException("检测到wolf版本过低，请去掉对('cn.com.talrevex:wolf')的依赖，由spring-boot-ext来统一管理wolf的版本");
        }
    }

    //检测获取本机IP及主机名是否耗时过长
    private void checkInetAddress() {
        //只在开发环境检查
        if (deployEnvironment != DeployEnvironment.DEV) {
            // Outside DEV the lookup is never timed, so slow hostname resolution in other
            // environments is not caught here.
            return;
        }
        //如果初始化时耗时超过0.5秒，则抛出异常，强制排查
        final long s = System.currentTimeMillis();
        // Both calls resolve the local host. An UnknownHostException is swallowed because only the
        // elapsed time is judged.
        try {
            InetAddress.getLocalHost().getHostAddress();
            InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ignore) {
        }
        final long e = System.currentTimeMillis();
        // Example: s = 1000 and e = 1600 give 600 ms, over the 500 ms limit, so startup fails;
        // exactly 500 ms still passes.
        if (e - s > 500) {
            throw new IllegalStateException("检测到获取host超时，请配置hosts，参考：http://wiki.example/pages/viewpage.action?pageId=33995153");
        }
    }

    private void checkSpringDataRedisVersion() {
        // When RedisConnection cannot be loaded, spring-data-redis is treated as absent and the
        // whole check is skipped.
        boolean isRedisClassExists = false;
        try {
            Class.forName("org.springframework.data.redis.connection.RedisConnection");
            isRedisClassExists = true;
        } catch (ClassNotFoundException e) {
        }
        if (isRedisClassExists) {
            try {
                // The Expiration type serves as the marker for a new-enough spring-data-redis. If
                // RedisConnection loads but Expiration does not, startup fails.
                Class.forName("org.springframework.data.redis.core.types.Expiration");
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("检测到spring-data-redis版本过低，请去掉对spring-data-redis的版本号指定，由spring-boot-ext来统一管理spring-data-redis的版本");
            }
        }
    }

    private void checkFastjsonVersion() {
        //检测fastjson的版本，如果fastjson的版本较低，则抛出异常
        boolean isFastJsonClassExists = false;
        Class<?> fastJsonClass = null;
        try {
            // Loaded by name so nothing is thrown when fastjson is absent. The loaded class also
            // identifies the jar whose version is read.
            fastJsonClass = Class.forName("com.alibaba.fastjson.JSON");
            isFastJsonClassExists = true;
        } catch (ClassNotFoundException e) {
        }
        if (isFastJsonClassExists) {
            final String fastjsonVersion = JarVersionUtils.getJarVersion(fastJsonClass);
            //sec修复的版本不检测，获取不到版本号时不检测
            if (!StringUtils.isBlank(fastjsonVersion) && !fastjsonVersion.contains(".sec")) {
                // Only versions that are not blank and carry no ".sec" reach this comparison; a
                // build such as 1.2.68.sec10 is never compared.
                if (!JarVersionUtils.isJarVersionEqualOrGreaterThan(fastjsonVersion, "1.2.69")) {
                    throw new IllegalStateException("检测到fastjson版本过低，建议去掉对fastjson的版本号指定，由spring-boot-ext来统一管理fastjson的版本");
                }
            }
        }
    }

    /**
     * 检测spring boot的版本及jedis的版本，spring boot 1.5.19.RELEASE及jedis 2.9.1会导致redis连接泄露，请勿使用
     */
    private void checkSpringBootVersion() {
        // Only the exact string 1.5.19.RELEASE is rejected; any other Boot version passes this
        // test.
        if ("1.5.19.RELEASE".equals(SpringBootVersion.getVersion())) {
            throw new IllegalStateException("检测到当前项目使用的spring-boot版本为1.5.19.RELEASE，" +
                    "该版本引入的jedis版本存在严重问题，会导致redis连接泄露，请勿使用该版本!");
        }
        Class<?> jedisClass = null;
        try {
            jedisClass = Class.forName("redis.clients.jedis.Jedis");
        } catch (ClassNotFoundException ignore) {}
        // The jedis version is consulted only when the Jedis class loads, and only exactly 2.9.1
        // is rejected.
        if (jedisClass != null && "2.9.1".equals(JarVersionUtils.getJedisVersion())) {
            throw new IllegalStateException("检测到当前项目使用的jedis版本为2.9.1，" +
                    "该jedis版本存在严重问题，会导致redis连接泄露，请勿使用该版本!");
        }
    }

    /**
     * 检测mysql-connector-java的版本，要求5.1.45或以上版本
     */
    private void checkMysqlVersion() {
        Class<?> mysqlDriverClass = null;
        try {
            // The driver is probed by name first; Driver.class is referenced only inside the
            // branch reached once that name resolves.
            mysqlDriverClass = Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ignore) {}
        if (mysqlDriverClass != null) {
            final Package pkg = Driver.class.getPackage();
            // The version comes from the driver jar manifest's Implementation-Version. A missing
            // package or manifest entry gives null, which skips the comparison below.
            final String version = (pkg != null) ? pkg.getImplementationVersion() : null;
            //获取不到版本号时不检测
            if (!StringUtils.isBlank(version) && !JarVersionUtils.isJarVersionEqualOrGreaterThan(version, "5.1.45")) {
                throw new IllegalStateException("检测到当前项目使用的 mysql-connector-java 版本为"+version+"，请升级到5.1.45或以上版本(建议去掉对mysql-connector-java的版本号指定，由spring-boot-ext来统一管理mysql-connector-java的版本)!");
            }
        }
    }



    /**
     * 用于发布容器刷新事件
     */
    @Bean
    public ApplicationRunner mainContextRefreshedEventPublishApplicationRunner() {
        // Spring Boot calls ApplicationRunner beans after the context refresh has completed. That
        // is the point at which this runner is meant to deliver MainContextRefreshedEvent to the
        // two listeners in this class.
        return new MainContextRefreshedEventPublishApplicationRunner();
    }

    /**
     * 监听容器刷新事件
     */
    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed() {
        // Has no declared order, unlike the warm-up listener below, which is pinned to lowest
        // precedence.
        checkFilters();
    }

    /**
     * 检查所有的Filter，除了Spring及框架自带的，如果发现还有其他Filter，则警告
     */
    private void checkFilters() {
        Map<String, Filter> filtersMap = null;
        Map<String, FilterRegistrationBean> filterRegistrationBeanMap = null;
        try {
            // The servlet API is probed by name so the check returns quietly when it is absent
            // instead of failing.
            Class.forName("javax.servlet.Filter");
        } catch (ClassNotFoundException e) {
            //没有web模块时，不检测
            return;
        }
        // A lookup failure is only logged and leaves its map null, so the check continues with
        // whatever the other lookup returned.
        try {
            filtersMap = applicationContext.getBeansOfType(Filter.class);
        } catch (BeansException e) {
            log.warn("", e);
        }
        try {
            filterRegistrationBeanMap = applicationContext.getBeansOfType(FilterRegistrationBean.class);
        } catch (BeansException e) {
            log.warn("", e);
        }

        List<Filter> allFilters = new ArrayList<>();
        if (filtersMap != null) {
            allFilters.addAll(filtersMap.values());
        }
        if (filterRegistrationBeanMap != null && !filterRegistrationBeanMap.isEmpty()) {
            // Filters registered through FilterRegistrationBean are unwrapped so their own class
            // is judged. A filter that is both a bean and wrapped in a registration is collected
            // once from each source.
            for (FilterRegistrationBean b : filterRegistrationBeanMap.values()) {
                allFilters.add(b.getFilter());
            }
        }

        List<String> unexpectedFilterClassNames = new ArrayList<>();
        for (Filter filter : allFilters) {
            // Matching is by name prefix. For example,
            // org.springframework.web.filter.CharacterEncodingFilter is skipped, as are the
            // framework's own package, brave.servlet and com.sun.jersey classes, while a class in
            // any other package is reported.
            String className = filter.getClass().getName();
            //判断是否是Spring或框架自带的Filter，如果是，则跳过
            if (className.startsWith("org.springframework.")
                    || className.startsWith("cn.com.belrezo.")
                    || className.startsWith("brave.servlet.")
                    || className.startsWith("com.sun.jersey")) {
                continue;
            } else {
                unexpectedFilterClassNames.add(className);
            }
        }

        // Only a warning is logged, and startup continues whatever filters are found. Names are
        // joined with commas in the order collected.
        if (!unexpectedFilterClassNames.isEmpty()) {
            if (log.isWarnEnabled()) {
                log.warn("检测到您的项目中使用了Filter，请尽量使用HandlerInterceptor来代替Filter,以避免线上压测出现问题，避免拦截spring-boot-starter-actuator的endpoint;您使用到的Filter类有如下这些: {}",
                        Joiner.on(",").join(unexpectedFilterClassNames)
                );
            }
        }
    }

    /**
     * 针对指定类型bean的BeanPostProcessor
     */
    @Bean
    public static BeanPostProcessorOfSpecified specifiedBeanPostProcessor() {
        // Declared static so the bean can be created without first instantiating this
        // configuration class, as Spring advises for post-processor beans.
        return new BeanPostProcessorOfSpecified();
    }

    /**
     * 用于执行异步的BeanPostProcessor的容器刷新后的处理
     */
    @Bean
    public ApplicationListenerForAsyncSpecified asyncSpecifiedBeanPostProcessorConfigurer(BeanPostProcessorOfSpecified specifiedBeanPostProcessor) {
        // Spring injects the post-processor declared above, so the listener is built from the map
        // that this instance exposes.
        return new ApplicationListenerForAsyncSpecified(specifiedBeanPostProcessor.getAsyncProcessor2BeansMap());
    }

    /**
     * 针对Spring Web的一些初始化
     */
    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass(ServletRegistrationBean.class)
    public static class SpringServletInitConfiguration {
        @Bean
        public static SpecifiedBeanPostProcessor webPostProcessorConfigurer() {
            // A typed post-processor that handles only ServletRegistrationBean via getBeanType,
            // with order 0 and a pass-through before-initialization hook.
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
                    // Load-on-startup 1 makes the servlet container initialize the dispatcher
                    // servlet at startup instead of on the first request. The name match ignores
                    // case, and other registrations are returned unchanged.
                    if (bean.getServletName().equalsIgnoreCase("dispatcherServlet")) {
                        //启动时即加载dispatcherServlet
                        bean.setLoadOnStartup(1);
                    }
                    return bean;
                }
            };
        }
    }

    /**
     * 当容器初始化成功后，请求一次自身的/monitor/check进行预热，之后设置服务为InService
     */
    @EventListener(MainContextRefreshedEvent.class)
    @Order(Ordered.LOWEST_PRECEDENCE)
    public void onMainContextRefreshed(MainContextRefreshedEvent event) {
        // A single-connection client with short limits: 200 ms to connect, 100 ms to lease a
        // pooled connection and 5 s per socket read. With no retries, cookies or redirects, a slow
        // or failing self-check ends quickly.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create()

                // 设置超时时间
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(200)
                        .setSocketTimeout(5000).setConnectionRequestTimeout(100).build())

                // 指定连接池中单个路由(ip+port)的最大连接个数
                .setMaxConnPerRoute(1)

                // 指定连接池中最大连接数
                .setMaxConnTotal(1).setUserAgent("BelreZoInit")

                // 不启用重试
                .disableAutomaticRetries()

                // 不启用cookie管理
                .disableCookieManagement()

                // 不启用自动重定向
                .disableRedirectHandling()

                //定时清理死连接
                .evictExpiredConnections()

                // build client
                .build()) {

                // Targets localhost on the configured server.port. The response is closed without
                // reading its body, since only the request itself is wanted.
                HttpGet monitorCheckReq = new HttpGet("http://localhost:" + port + "/monitor/check");
                CloseableHttpResponse resp = httpClient.execute(monitorCheckReq);
                resp.close();

        } catch (IOException e) {
            // An IOException is only logged, so the server is still marked in service below even
            // when the warm-up request fails.
            log.warn("init self failed", e);
        }
        //发起预热请求完成后，设置ServerStatusHolder为InService
        ServerStatusHolder.setInService(true);
    }

    @Configuration
    @ConditionalOnClass({CannotGetJdbcConnectionException.class, DataSource.class})
    public static class DataSourcePostInitProcessorConfiguration {

        /**
         * 初始化DataSource后，调用一次getConnection进行预热
         */
        @Bean
        public AsyncSpecifiedBeanPostProcessor dataSourceInitPostProcessorConfigurer() {
            // Opens and closes one connection for each DataSource it is given, so a pool or driver
            // problem shows up at startup. An SQLException while opening is rethrown as
            // CannotGetJdbcConnectionException, while a failure on close is ignored.
            return new AsyncSpecifiedBeanPostProcessor<DataSource>() {

                @Override
                public Class<DataSource> getBeanType() {
                    return DataSource.class;
                }

                @Override
                public void postProcessAfterInitialization(DataSource dataSource, String beanName) {
                    Connection conn = null;
                    try {
                        conn = dataSource.getConnection();
                    } catch (SQLException ex) {
                        throw new CannotGetJdbcConnectionException("Could not get JDBC Connection", ex);
                    } finally {
                        if (null != conn) {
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
    @ConditionalOnClass(RedisTemplate.class)
    public static class RedisPostProcessorConfiguration {

        private static final Class<?> JEDIS_CONN_CLASS;
        private static final Class<?> LETTUCE_CONN_CLASS;

        static {
            // Both client classes are resolved by name so this configuration loads whether Jedis,
            // Lettuce, both or neither are present. An absent client leaves its constant null, and
            // its branch in the callback is skipped.
            Class<?> CONN_CLASS = null;
            try {
                CONN_CLASS = Class.forName("io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands");
            } catch (ClassNotFoundException ignore) {}
            LETTUCE_CONN_CLASS = CONN_CLASS;
            // Reset so that a failed Jedis lookup leaves null rather than reusing the Lettuce
            // class.
            CONN_CLASS = null;
            try {
                CONN_CLASS = Class.forName("redis.clients.jedis.Jedis");
            } catch (ClassNotFoundException ignore) {}
            JEDIS_CONN_CLASS = CONN_CLASS;
        }

        /**
         * 获取的redis连接执行一些操作，对连接进行预热
         */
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
                                // The native connection's type picks the path: a Jedis instance,
                                // or Lettuce's async cluster commands interface. Any other type
                                // does nothing and returns null.
                                Object obj = connection.getNativeConnection();
                                if (JEDIS_CONN_CLASS != null && JEDIS_CONN_CLASS.isAssignableFrom(obj.getClass())) {
                                    Jedis jedis = (Jedis) obj;
                                    // A GET on a fixed key forces one round trip to the server.
                                    // The value is irrelevant and is null when the key is absent.
                                    return jedis.get("justForInitTest");
                                } else if (LETTUCE_CONN_CLASS != null && LETTUCE_CONN_CLASS.isAssignableFrom(obj.getClass())) {
                                    //根据connection的类型选择对应的同步命令进行初始化
                                    RedisClusterAsyncCommands<byte[],byte[]> redisAsyncConn = (RedisClusterAsyncCommands<byte[],byte[]>)obj;
                                    // The async commands object is cast to its abstract base to
                                    // reach the underlying stateful connection, whose type tells a
                                    // single node from a cluster.
                                    StatefulConnection<byte[],byte[]> redisConnection = ((AbstractRedisAsyncCommands<byte[],byte[]>)redisAsyncConn).getConnection();
                                    //单机版与集群版分别处理
                                    if (redisConnection instanceof StatefulRedisConnection) {
                                        StatefulRedisConnection<byte[],byte[]> s = (StatefulRedisConnection<byte[],byte[]>)redisConnection;
                                        RedisCommands<byte[],byte[]> redisCommands = s.sync();
                                        redisCommands.get("justForInitTest".getBytes());
                                    } else if (redisConnection instanceof StatefulRedisClusterConnection) {
                                        StatefulRedisClusterConnection<byte[],byte[]> s = (StatefulRedisClusterConnection<byte[],byte[]>)redisConnection;
                                        RedisAdvancedClusterCommands<byte[],byte[]> redisCommands = s.sync();
                                        redisCommands.get("justForInitTest".getBytes());
                                    }

                                    //再通过异步命令获取一次，最长等待1000秒
                                    try {
                                        // The async GET is awaited for up to 1000 seconds. A
                                        // timeout, interruption or command error is wrapped in
                                        // RedisConnectionFailureException and handled by the outer
                                        // catch like other Redis failures.
                                        return redisAsyncConn.get("justForInitTest".getBytes()).get(1000, TimeUnit.SECONDS);
                                    } catch (Exception e) {
                                        //转换为Spring封装过的异常
                                        throw new RedisConnectionFailureException("", e);
                                    }
                                }
                                return null;
                            }
                        });
                    }catch(Exception e){
                        //Jedis或Lettuce的连接工厂只记录错误日志，其他情况继续抛出
                        if(redisTemplate.getConnectionFactory() instanceof JedisConnectionFactory) {
                            JedisConnectionFactory cf = (JedisConnectionFactory) redisTemplate.getConnectionFactory();
                            // For Jedis and Lettuce factories the failure is logged with the bean
                            // name, host and port, and startup continues. Passing the exception
                            // after the placeholders makes SLF4J log its stack trace.
                            log.error("Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}", beanName, cf.getHostName(), cf.getPort(), e);
                        }else if(redisTemplate.getConnectionFactory() instanceof LettuceConnectionFactory) {
                            LettuceConnectionFactory cf = (LettuceConnectionFactory) redisTemplate.getConnectionFactory();
                            log.error("Init redisTemplate(beanName:{}) failed, currentHost:{}, port:{}", beanName, cf.getHostName(), cf.getPort(), e);
                        }
                        else{
                            // With any other connection factory the exception is rethrown to the
                            // caller of this post-processor.
                            throw e;
                        }
                    }
                }
            };
        }
    }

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

                @Override
                public void postProcessAfterInitialization(ElasticsearchOperations elasticsearchOperations, String beanName) {
                    // Asks whether an index named justForTest exists, which costs one round trip.
                    // The answer is discarded, and any exception propagates, unlike the HBase
                    // warm-up.
                    elasticsearchOperations.indexExists("justForTest");
                }
            };
        }
    }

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
                    //避免因为hbase的初始化失败而导致项目初始化中断
                    try {
                        //调用一次hbase的get方法进行预热
                        hbaseTemplate.get("hbase:meta", "1", new RowMapper<String>() {
                            @Override
                            public String mapRow(Result result, int rowNum) throws Exception {
                                // The mapper returns null because only the round trip matters. Row
                                // "1" of hbase:meta is requested whether or not it exists.
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        // Logged at info and swallowed, so an unreachable HBase does not stop
                        // startup.
                        log.info("启动时预热hbase失败", e);
                    }
                }
            };
        }
    }

}
