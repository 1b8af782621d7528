/*
 * Wires CAT monitoring into a Spring Boot application through nested configuration classes, most
 * of them guarded by CatCondition and by class-presence checks, so an integration only gets beans
 * when its library is on the classpath. CatCondition runs during condition evaluation, before any
 * guarded bean exists. Once per class loader it copies spring.application.name and cat.server.ips
 * into system properties and may reset CAT's static state so CAT reads them again; its answer is
 * then whatever CatUtils.isCatEnabled reports. Web hooks add a servlet interceptor or a reactive
 * WebFilter, and data-access hooks add plugin and aspect beans. The three heartbeat extensions
 * register with StatusExtensionRegister only after the web server or the context reports ready.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.talrevex.catmonitor.CatInstance;
import cn.com.talrevex.wolf.cache.XMemcacheClient;
import cn.com.talrevex.wolf.redis.RedisClient;
import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransactionAspect;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.dianping.cat.Cat;
import com.dianping.cat.servlet.CatFilter;
import com.dianping.cat.status.StatusExtension;
import com.dianping.cat.status.StatusExtensionRegister;

import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;
import io.undertow.Undertow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.http.client.HttpClient;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.aspectj.lang.annotation.Aspect;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Initializable;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.InitializationException;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.server.WebFilter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.unidal.lookup.ContainerLoader;
import org.xnio.XnioWorker;

import redis.clients.jedis.Jedis;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import({SpringMvcConfigForCat.class})
public class CatAutoConfiguration {
    // Only CatCondition writes to this logger, when the application name is missing.
    private static final Logger logger = LoggerFactory.getLogger(CatAutoConfiguration.class);
    // All three heartbeat extensions return this same id from getId.
    private static final String ThreadPoolWaterLevelId = "线程池水位图";


    // Applies only to servlet web applications that have both the Servlet API and Spring MVC's
    // InterceptorRegistry on the classpath.
    @Configuration
    @ConditionalOnClass({Servlet.class, InterceptorRegistry.class})
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @Conditional(CatCondition.class)
    @Order(-99)
    public static class CatHttpHandlerInterceptorServletConfiguration implements WebMvcConfigurer {
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // The header check is case-sensitive: a missing header gives null, and any value other
            // than exactly "true" falls through to the normal preHandle. Returning true without
            // calling super lets the handler run with no URL transaction started.
            final CatHandlerInterceptor interceptor = new CatHandlerInterceptor() {
                @Override
                public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                    // RPC calls are not recorded as URL transactions
                    String header = request.getHeader("X-Rpc");
                    if ("true".equals(header)) {
                        return true;
                    }
                    return super.preHandle(request, response, handler);
                }
            };
            // No path patterns are given, so under Spring MVC's defaults the interceptor covers
            // every handler mapping that uses the registry.
            registry.addInterceptor(interceptor);
        }
    }

    // Reactive counterpart of the servlet interceptor; it is skipped when Spring Cloud Gateway's
    // Route class is present.
    @Configuration
    @ConditionalOnMissingClass("org.springframework.cloud.gateway.route.Route")
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @Conditional(CatCondition.class)
    public static class CatHttpHandlerInterceptorReactiveConfiguration {
        @Bean
        public WebFilter catWebFilter() {
            return new CatReactiveWebFilter();
        }
    }


    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({SqlSessionTemplate.class, SqlSessionFactoryBean.class, SqlSessionFactory.class, CatMybatisPlugin.class, Cat.class})
    public static class MyBatisPostProcessorConfiguration {

        // The method is static so Spring can create this post processor without first building the
        // enclosing configuration instance, which is the usual requirement for post processor
        // beans.
        @Bean
        public static SpecifiedBeanPostProcessor myBatisPostProcessorConfigurer() {
            return new CatMybatisBeanPostProcessor();
        }
    }

    // Since its bean type is Object, every bean passes through this processor. It only acts on
    // SqlSessionFactory and SqlSessionTemplate beans, installing CatMybatisPlugin on the factory
    // behind them.
    private static class CatMybatisBeanPostProcessor implements SpecifiedBeanPostProcessor<Object> {

        @Override
        public int getOrder() {
            return -1;
        }

        @Override
        public Class<Object> getBeanType() {
            return Object.class;
        }

        @Override
        public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
            return bean;
        }

        /**
         * The work is done after initialization, when a factory's Configuration is fully built. A
         * factory and a template wrapping it may both pass through here, and the duplicate check
         * in addInterceptor keeps the plugin to one per factory.
         */
        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            SqlSessionFactory sessionFactory = null;
            if (bean instanceof SqlSessionFactory) {
                sessionFactory = (SqlSessionFactory) bean;
            }
            if (bean instanceof SqlSessionTemplate) {
                sessionFactory = ((SqlSessionTemplate) bean).getSqlSessionFactory();
            }
            if (sessionFactory == null) {
                return bean;
            }
            addInterceptor(sessionFactory);
            return bean;
        }

        /**
         * CollectionUtils.isEmpty treats both null and empty as empty, so a factory with no
         * interceptors gets the plugin directly. The instanceof test also matches subclasses of
         * CatMybatisPlugin, so a subclass installed elsewhere blocks a second copy.
         */
        private void addInterceptor(SqlSessionFactory sessionFactory) {
            boolean hasCatPlugin = false;
            if (!CollectionUtils.isEmpty(sessionFactory.getConfiguration().getInterceptors())) {
                for (Interceptor interceptor : sessionFactory.getConfiguration().getInterceptors()) {
                    if (interceptor instanceof CatMybatisPlugin) {
                        hasCatPlugin = true;
                        break;
                    }
                }
            }
            if (!hasCatPlugin) {
                sessionFactory.getConfiguration().addInterceptor(new CatMybatisPlugin());
            }
        }
    }

    // There is no class condition here, so this bean exists whenever CatCondition matches.
    @Configuration
    @Conditional(CatCondition.class)
    public static class CatDataSourcePluginConfiguration {
        @Bean
        public CatDataSourcePlugin getCatDataSourcePlugin() {
            return new CatDataSourcePlugin();
        }

    }


    // Requires the Redis client wrapper, Jedis, CAT and AspectJ together.
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({RedisClient.class, Jedis.class, Cat.class, Aspect.class})
    public static class CatRediscacheConfiguration {
        @Bean
        public CatRediscachePlugin getCatCachePlugin() {
            return new CatRediscachePlugin();
        }
    }


    // Both this and the Lettuce configuration check JedisConnectionFactory, so with Jedis and
    // Lettuce both present the two plugins are created side by side.
    @Configuration
    @ConditionalOnClass({JedisConnectionFactory.class, Jedis.class, Cat.class, Aspect.class})
    @Conditional(CatCondition.class)
    public static class CatSpringDataRedisAspectConfiguration {
        @Bean
        public CatSpringDataRedisPlugin catSpringDataRedisAspectPlugin() {
            return new CatSpringDataRedisPlugin();
        }
    }


    // The Lettuce cluster async API must be present alongside spring-data-redis's
    // JedisConnectionFactory.
    @Configuration
    @ConditionalOnClass({JedisConnectionFactory.class, RedisClusterAsyncCommands.class, Cat.class, Aspect.class})
    @Conditional(CatCondition.class)
    public static class CatSpringDataLettuceAspectConfiguration {
        @Bean
        public CatSpringDataLettucePlugin catSpringDataLettuceAspectPlugin() {
            return new CatSpringDataLettucePlugin();
        }
    }

    // Both the XMemcacheClient wrapper and the xmemcached MemcachedClient must be present.
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({XMemcacheClient.class, MemcachedClient.class, Cat.class, Aspect.class,})
    public static class CatMemcacheConfiguration {
        @Bean
        public CatMemcachePlugin getCatMemcachePlugin() {
            return new CatMemcachePlugin();
        }
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({MongoOperations.class, Cat.class, Aspect.class})
    public static class CatMongodbConfiguration {
        @Bean
        public CatSpringDataMongodbPlugin getCatSpringDataMongodbPlugin() {
            return new CatSpringDataMongodbPlugin();
        }
    }


    // Declared on the outer class, so CatCondition is its only guard; no class-presence check
    // applies.
    @Bean
    @Conditional(CatCondition.class)
    public CatTransactionAspect catTransactionAspect() {
        return new CatTransactionAspect();
    }


    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({ElasticsearchOperations.class, Cat.class, Aspect.class})
    public static class CatElasticsearchConfiguration {
        @Bean
        public CatSpringDataElasticSearchPlugin getCatSpringDataElasticSearchPlugin() {
            return new CatSpringDataElasticSearchPlugin();
        }
    }


    // Unlike the other data plugins, this one does not list Cat among its required classes.
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({HbaseTemplate.class, HTable.class, Aspect.class})
    public static class CatHbaseConfiguration {
        @Bean
        public CatSpringDataHbaseAspect catSpringDataHbaseAspect() {
            return new CatSpringDataHbaseAspect();
        }
    }

    // Only HttpClient's presence and CatCondition gate this interceptor.
    @Conditional(CatCondition.class)
    @ConditionalOnClass(HttpClient.class)
    @Configuration
    public static class CatHttpClientConfiguration {
        @Bean
        public CatHttpClientMethodInterceptor catHttpClientMethodInterceptor() {
            return new CatHttpClientMethodInterceptor();
        }
    }


    // Only this listener has no CatCondition. It calls CatInstance.isEnable on every
    // ContextRefreshedEvent, including those from child contexts, and does not use the return
    // value.
    @Configuration
    @ConditionalOnClass({Cat.class})
    public static class InitCatServer implements ApplicationListener<ContextRefreshedEvent>, Ordered {
        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            CatInstance.isEnable();
        }

        @Override
        public int getOrder() {
            // Order -3 puts this listener ahead of other ordered listeners with higher values for
            // the same event.
            return -3;
        }
    }


    // Registration waits for WebServerInitializedEvent because the connector's executor is only
    // reachable once the server has been built.
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass({TomcatServletWebServerFactory.class, Tomcat.class, Servlet.class, CatFilter.class})
    public static class HttpThreadPoolWaterLevelHeartbeatExtenstion implements StatusExtension, Initializable, ApplicationListener<WebServerInitializedEvent> {
        // This stays null until the event supplies a ThreadPoolExecutor, and until then
        // getProperties returns an empty map.
        private ThreadPoolExecutor httpThreadPool;

        @Override
        public String getId() {
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }


        @Override
        public Map<String, String> getProperties() {
            Map<String, String> maps = new HashMap<String, String>();
            if (httpThreadPool != null) {
                // With core 10, max 200 and 3 busy threads, the entry is
                // "Tomcat-ActiveCount(core:10,max:200)" mapped to "3". The sizes are part of the
                // key, so resizing the pool changes the key.
                maps.put("Tomcat-ActiveCount(core:" + httpThreadPool.getCorePoolSize() + ",max:" + httpThreadPool.getMaximumPoolSize() + ")", String.valueOf(httpThreadPool.getActiveCount()));
            }
            return maps;
        }

        // Both the PostConstruct callback and the Initializable contract are met with an empty
        // body.
        @PostConstruct
        @Override
        public void initialize() throws InitializationException {
        }

        @Override
        public void onApplicationEvent(WebServerInitializedEvent event) {
            WebServer webServer = event.getWebServer();
            if ((webServer instanceof TomcatWebServer)) {
                TomcatWebServer container = (TomcatWebServer) webServer;
                // Only the default connector's executor is read; any extra connectors are not
                // looked at.
                Executor executor = container.getTomcat().getConnector().getProtocolHandler().getExecutor();
                // A null executor also fails this test, so nothing is registered.
                if (!(executor instanceof ThreadPoolExecutor)) {
                    return;
                }
                this.httpThreadPool = (ThreadPoolExecutor) executor;
                // The same instance is registered each time this event fires with a Tomcat server.
                StatusExtensionRegister.getInstance().register(this);
            }

        }
    }


    // Undertow variant of the Tomcat extension: it reaches the worker task pool through reflection
    // and reports it under an "Undertow" key prefix.
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass({UndertowServletWebServerFactory.class, Undertow.class, Servlet.class, CatFilter.class})
    public static class HttpThreadPoolWaterLevelHeartbeatExtenstionForUndertow implements StatusExtension, Initializable, ApplicationListener<WebServerInitializedEvent> {
        private ThreadPoolExecutor httpThreadPool;

        @Override
        public String getId() {
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }


        @Override
        public Map<String, String> getProperties() {
            Map<String, String> maps = new HashMap<String, String>();
            if (httpThreadPool != null) {
                // With core 16, max 64 and 5 busy threads, the entry is
                // "Undertow-ActiveCount(core:16,max:64)" mapped to "5".
                maps.put("Undertow-ActiveCount(core:" + httpThreadPool.getCorePoolSize() + ",max:" + httpThreadPool.getMaximumPoolSize() + ")", String.valueOf(httpThreadPool.getActiveCount()));
            }
            return maps;
        }

        @PostConstruct
        @Override
        public void initialize() throws InitializationException {
        }

        @Override
        public void onApplicationEvent(WebServerInitializedEvent event) {
            WebServer webServer = event.getWebServer();
            if ((webServer instanceof UndertowServletWebServer)) {
                UndertowServletWebServer container = (UndertowServletWebServer) webServer;
                // Undertow does not expose its worker pool, so read it reflectively
                Field field = ReflectionUtils.findField(container.getClass(), "undertow");
                // Nothing is registered if either field is absent or taskPool is not a
                // ThreadPoolExecutor.
                if (field == null) {
                    return;
                }
                field.setAccessible(true);
                // The cast assumes the field holds an Undertow instance, and getWorker is called
                // on it directly.
                Undertow undertow = (Undertow) ReflectionUtils.getField(field, container);
                XnioWorker worker = undertow.getWorker();
                // The lookup starts from the worker's runtime class, and ReflectionUtils.findField
                // also searches its superclasses.
                field = ReflectionUtils.findField(worker.getClass(), "taskPool");
                if (field == null) {
                    return;
                }
                field.setAccessible(true);
                Object taskPool = ReflectionUtils.getField(field, worker);
                // A null task pool fails this test as well.
                if (!(taskPool instanceof ThreadPoolExecutor)) {
                    return;
                }
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) taskPool;
                this.httpThreadPool = threadPoolExecutor;
                StatusExtensionRegister.getInstance().register(this);
            }
        }
    }


    // Collects every ThreadPoolExecutorWrapper bean on each context refresh and reports one entry
    // per wrapper.
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass(CatFilter.class)
    public static class DubiaThreadPoolWaterLevelHeartbeatExtenstion implements StatusExtension, Initializable, ApplicationListener<ContextRefreshedEvent> {
        /**
         * This stays null until a refresh finds at least one wrapper bean, and a later refresh
         * that finds none keeps the earlier list.
         */
        private List<ThreadPoolExecutorWrapper> threadPools;

        @Override
        public String getId() {
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }

        @Override
        public Map<String, String> getProperties() {
            Map<String, String> maps = new HashMap<String, String>();
            if (threadPools != null) {
                for (ThreadPoolExecutorWrapper p : threadPools) {
                    // A wrapper named order with core 4, max 8 and 2 busy threads gives
                    // "order-ActiveCount(core:4,max:8)" mapped to "2". Wrappers with equal name
                    // and sizes share a key, so the later one in iteration order overwrites the
                    // earlier.
                    maps.put(p.getThreadPoolName() + "-ActiveCount(core:" + p.getCorePoolSize() + ",max:" + p.getMaximumPoolSize() + ")", String.valueOf(p.getActiveCount()));
                }
            }
            return maps;
        }

        @PostConstruct
        @Override
        public void initialize() throws InitializationException {
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            ApplicationContext applicationContext = event.getApplicationContext();
            // Any exception from the bean lookup is caught and ignored, which leaves threadPools
            // unchanged.
            try {
                Map<String, ThreadPoolExecutorWrapper> beansMap = applicationContext.getBeansOfType(ThreadPoolExecutorWrapper.class);
                if (beansMap != null && !beansMap.isEmpty()) {
                    threadPools = new ArrayList<ThreadPoolExecutorWrapper>(beansMap.values());
                }
            } catch (Exception e) {
            }
            if (threadPools != null) {
                // The extension registers again on every refresh once threadPools is set.
                StatusExtensionRegister.getInstance().register(this);
            }
        }

    }


    // Every guarded configuration uses this condition, so the one-time setup below runs on
    // whichever check Spring evaluates first.
    private static class CatCondition implements Condition {
        /**
         * Being static, this flag is shared by all condition instances Spring creates, so the
         * setup runs at most once per class loader.
         */
        private static volatile boolean initted = false;

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Setup runs before the enabled check, so the very first evaluation already sees the
            // system properties written here.
            checkCatInited(context.getEnvironment());
            return CatUtils.isCatEnabled();
        }

        private synchronized void checkCatInited(Environment env) {
            if (initted) {
                return;
            }
            // The flag is set before any validation, so a missing application name is not retried
            // on later evaluations.
            initted = true;
            String appName = env.getProperty("spring.application.name");
            String catServerIps = env.getProperty("cat.server.ips");

            // An empty name returns before any system property is set, so cat.server.ips is also
            // left unset.
            if (StringUtils.isEmpty(appName)) {
                logger.warn("you need to set property[spring.application.name] in bootstrap.properties");
                return;
            }
            System.setProperty("cat.app.name", appName);
            // When the server list is blank, only cat.app.name is written.
            if (!StringUtils.isBlank(catServerIps)) {
                if (CatUtils.isCatClassExists()) {
                    System.setProperty("cat.server.ips", catServerIps);
                    // The reset happens only while CAT reports disabled; if CAT is already
                    // enabled, only the system properties change.
                    if (!CatUtils.isCatEnabled()) {
                        // reset Cat so it initializes again with the configured server ips
                        Field field = ReflectionUtils.findField(Cat.class, "s_init");
                        field.setAccessible(true);
                        ReflectionUtils.setField(field, null, false);

                        // The static init flag and the default container are both cleared, so
                        // neither keeps state from an initialization done before the new
                        // properties were set.
                        ContainerLoader.destroyDefaultContainer();
                    }
                }

            }
        }
    }


}
