/*
 * Wires CAT monitoring into a Spring Boot application. Most nested configurations are gated by
 * CatCondition plus classpath or web-type checks, and each registers an interceptor, web filter,
 * aspect, plugin or bean post-processor for one client library. The first CatCondition evaluation
 * copies the application name, a dev-profile CAT_HOME and the server list into system properties
 * before CatUtils.isCatEnabled() decides whether the gated beans load. The outer bean switches
 * CatInstance on or off from CatProperties whenever the environment changes or the main context
 * refreshes. Three heartbeat extensions capture thread pools after startup and register with
 * StatusExtensionRegister, so CAT can poll their active counts.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.wolf.cache.XMemcacheClient;
import cn.com.talrevex.catmonitor.mybatis.CatMybatisPlugin;
import cn.com.talrevex.wolf.redis.RedisClient;
import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransactionAspect;
import cn.com.talrevex.catmonitor.CatInstance;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.dianping.cat.Cat;
import com.dianping.cat.servlet.CatFilter;
import com.dianping.cat.status.StatusExtension;
import com.dianping.cat.status.StatusExtensionRegister;

import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;
import io.searchbox.client.JestClient;
import io.undertow.Undertow;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Table;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.aspectj.lang.annotation.Aspect;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.boot.web.server.WebServer;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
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
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.server.WebFilter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.xnio.XnioWorker;

import redis.clients.jedis.Jedis;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import(value = {SpringMvcConfigForCat.class})
@EnableConfigurationProperties(CatProperties.class)
public class CatAutoConfiguration {

    // Used by CatCondition to warn when the application name is missing.
    private static final Logger logger = LoggerFactory.getLogger(
            CatAutoConfiguration.class);

    /**
     * 线程池水位图id
     */
    private static final String ThreadPoolWaterLevelId = "线程池水位图";

    // Evaluated once, when this class is initialized, so it holds whatever CatUtils.isCatEnabled()
    // returned at that moment and never follows later changes.
    public static final boolean CAT_ENABLE = CatUtils.isCatEnabled();

    // Read on every refresh() call, so the enabled flag comes from the current binding of
    // CatProperties.
    @Resource
    private CatProperties catProperties;

    // Runs both when the environment changes and when the main context refreshes, and is ordered
    // last among listeners of these events, so CAT can be turned on or off at runtime without a
    // restart.
    @EventListener({EnvironmentChangeEvent.class, MainContextRefreshedEvent.class})
    @Order(Ordered.LOWEST_PRECEDENCE)
    public void refresh() {
        if (catProperties.isEnabled())
            CatInstance.enable();
        else
            CatInstance.disable();
    }

    // Applies only to servlet web applications that have the Servlet API and Spring MVC's
    // InterceptorRegistry on the classpath, and only when CatCondition matches.
    @Configuration
    @EnableConfigurationProperties(CatProperties.class)
    @ConditionalOnClass({ Servlet.class, InterceptorRegistry.class})
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @Conditional({CatCondition.class})
    @Order(-99)
    public static class CatHttpHandlerInterceptorServletConfiguration
    				implements WebMvcConfigurer {

        @Resource
        private CatProperties catProperties;

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // An anonymous subclass that lets a request through untraced when its X-Rpc header
            // equals exactly "true". The comparison is case-sensitive: "TRUE" or a missing header
            // falls through to the normal CAT handling in super.preHandle.
            CatHandlerInterceptor catInterceptor = new CatHandlerInterceptor(catProperties) {
                @Override
                public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
                    if ("true".equals(request.getHeader("X-Rpc"))) {
                        return true;
                    }
                    return super.preHandle(request, response, handler);
                }
            };
            // Registered with no path patterns, so the interceptor applies to every request that
            // Spring MVC handles.
            registry.addInterceptor(catInterceptor);
        }
    }

    // Reactive applications get a WebFilter instead of an interceptor, but only when the Spring
    // Cloud Gateway Route class is absent.
    @Configuration
    @ConditionalOnMissingClass("org.springframework.cloud.gateway.route.Route")
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @Conditional({CatCondition.class})
    public static class CatHttpHandlerInterceptorReactiveConfiguration {

        @Bean
        public WebFilter catWebFilter() {
            return new CatReactiveWebFilter();
        }
    }

    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ SqlSessionTemplate.class, SqlSessionFactoryBean.class, SqlSessionFactory.class, CatMybatisPlugin.class, Cat.class })
    public static class CatMyBatisPostProcessorConfiguration {
        // Declared static so Spring can create this post-processor early, before the enclosing
        // configuration instance exists, which bean post-processors need in order to see the other
        // beans.
        @Bean
        public static SpecifiedBeanPostProcessor catMyBatisPostProcessorConfigurer() {
            return new CatMybatisBeanPostProcessor();
        }
    }

    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ CloseableHttpAsyncClient.class, Cat.class })
    public static class CatHttpAsyncClientPostProcessorConfiguration {
        @Bean
        public static SpecifiedBeanPostProcessor catHttpAsyncClientPostProcessorConfigurer() {
            return new CatHttpAsyncClientPostProcessor();
        }
    }

    // Declares Object as its bean type, so it is offered every bean. It acts only on
    // SqlSessionFactory and SqlSessionTemplate instances and returns every bean unchanged.
    private static class CatMybatisBeanPostProcessor implements SpecifiedBeanPostProcessor<Object> {
        @Override
        public int getOrder() {
            // Order -1 for this post-processor.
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

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            // A SqlSessionTemplate contributes the factory it wraps. A factory and its template
            // can both reach addInterceptor, and the duplicate check there keeps the factory from
            // getting a second plugin.
            SqlSessionFactory sessionFactory = null;
            if(bean instanceof SqlSessionFactory){
                sessionFactory = (SqlSessionFactory) bean;
            }
            if(bean instanceof SqlSessionTemplate){
                sessionFactory = ((SqlSessionTemplate) bean).getSqlSessionFactory();
            }
            if (sessionFactory == null) {
                return bean;
            }
            addInterceptor(sessionFactory);
            return bean;
        }

        /**
         * Adds a CatMybatisPlugin only when no interceptor already registered on the factory's
         * configuration is an instance of it. For example, a factory that already has the plugin
         * keeps its interceptor list unchanged.
         */
        private void addInterceptor(SqlSessionFactory sessionFactory) {
            boolean hasCatPlugin = false;
            // CollectionUtils.isEmpty also treats a null interceptor list as empty, so the loop is
            // skipped and the plugin is added.
            if (!CollectionUtils.isEmpty(sessionFactory.getConfiguration().getInterceptors())) {
                for (Interceptor plugin : sessionFactory.getConfiguration().getInterceptors()) {
                    if (plugin instanceof CatMybatisPlugin) {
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

    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ RedisClient.class, Jedis.class, Cat.class, Aspect.class })
    public static class CatRediscacheConfiguration {
        @Bean
        public CatRediscachePlugin getCatCachePlugin() {
            return new CatRediscachePlugin();
        }
    }

    // Needs Spring Data Redis's JedisConnectionFactory, the Jedis client and AspectJ on the
    // classpath.
    @Configuration
    @ConditionalOnClass({JedisConnectionFactory.class, Jedis.class, Cat.class, Aspect.class })
    @Conditional({CatCondition.class})
    public static class CatSpringDataRedisAspectConfiguration {
        @Bean
        public CatSpringDataRedisPlugin catSpringDataRedisAspectPlugin(){
            return new CatSpringDataRedisPlugin();
        }
    }

    // Needs JedisConnectionFactory and Lettuce's RedisClusterAsyncCommands on the classpath at the
    // same time, as well as Cat and AspectJ.
    @Configuration
    @ConditionalOnClass({JedisConnectionFactory.class, RedisClusterAsyncCommands.class, Cat.class, Aspect.class })
    @Conditional({CatCondition.class})
    public static class CatSpringDataLettuceAspectConfiguration {
        @Bean
        public CatSpringDataLettucePlugin catSpringDataLettuceAspectPlugin(){
            return new CatSpringDataLettucePlugin();
        }
    }

    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ XMemcacheClient.class, MemcachedClient.class, Cat.class, Aspect.class })
    public static class CatMemcacheConfiguration {
        @Bean
        public CatMemcachePlugin getCatMemcachePlugin() {
            return new CatMemcachePlugin();
        }
    }

    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ MongoOperations.class, Cat.class, Aspect.class })
    public static class CatMongodbConfiguration{
        @Bean
        public CatSpringDataMongodbPlugin getCatSpringDataMongodbPlugin() {
            return new CatSpringDataMongodbPlugin();
        }
    }

    // Declared on the outer configuration and gated only by CatCondition, with no classpath check
    // of its own.
    @Bean
    @Conditional({CatCondition.class })
    public CatTransactionAspect catTransactionAspect() {
        return new CatTransactionAspect();
    }

    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ ElasticsearchOperations.class, Cat.class, Aspect.class })
    public static class CatElasticsearchConfiguration{
        @Bean
        public CatSpringDataElasticSearchPlugin getCatSpringDataElasticSearchPlugin() {
            return new CatSpringDataElasticSearchPlugin();
        }
    }

    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ JestClient.class, Cat.class, Aspect.class })
    public static class CatJestElasticsearchConfiguration {
        @Bean
        public CatJestElasticSearchPlugin catJestElasticSearchPlugin(){
            return new CatJestElasticSearchPlugin();
        }
    }

    // Only when talrevex.hbase.zk-quorum is set; the class check sits on the bean method, so the
    // aspect also needs the HBase client and AspectJ on the classpath.
    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnProperty(name = "talrevex.hbase.zk-quorum", matchIfMissing = false)
    public static class CatApacheHbaseConfiguration{
        @Bean
        @ConditionalOnClass({ Connection.class, Table.class, Aspect.class })
        public CatApacheHbaseConnectAspect catApacheHbaseConnectAspect(){
            return new CatApacheHbaseConnectAspect();
        }
    }

    // Registers the interceptor bean only when Apache HttpClient is on the classpath.
    @Conditional({CatCondition.class})
    @ConditionalOnClass(HttpClient.class)
    @Configuration
    public static class CatHttpClientConfiguration{
        @Bean
        public CatHttpClientMethodInterceptor catHttpClientMethodInterceptor(){
            return new CatHttpClientMethodInterceptor();
        }
    }

    // Not gated by CatCondition; it only needs the Cat class on the classpath.
    @Configuration
    @ConditionalOnClass(Cat.class)
    public static class InitCatServer implements ApplicationListener<ContextRefreshedEvent>, Ordered {
        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            // Called on every ContextRefreshedEvent, including events from child contexts that
            // propagate up to this one. The return value is ignored.
            CatInstance.isEnable();
        }

        @Override
        public int getOrder() {
            // Order -3 puts this listener ahead of listeners with larger order values for the same
            // event.
            return -3;
        }
    }

    // Tomcat variant of the HTTP thread pool heartbeat. It is both a bean and a CAT status
    // extension, and it registers itself only after the web server is up.
    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass({ TomcatServletWebServerFactory.class, Tomcat.class, Servlet.class, CatFilter.class })
    public static class HttpThreadPoolWaterLevelHeartbeatExtenstion
    				implements StatusExtension, ApplicationListener<WebServerInitializedEvent> {

        // Stays null until a Tomcat server with a ThreadPoolExecutor is seen. Until then
        // getProperties returns an empty map.
        private ThreadPoolExecutor httpThreadPool;

        @Override
        public String getId() {
            // All three heartbeat extensions in this configuration return this same id.
            return ThreadPoolWaterLevelId;
        }

        @Override
        public String getDescription() {
            return "各个线程池的水位监控心跳";
        }

        @Override
        public Map<String, String> getProperties() {
            Map<String, String> maps = new HashMap<>();
            if (httpThreadPool != null) {
                // For a pool with core 10, max 200 and 3 busy threads, the entry is
                // "Tomcat-ActiveCount(core:10,max:200)" mapped to "3". Core and max are part of
                // the key, so resizing the pool produces a new key.
                maps.put("Tomcat-ActiveCount(core:" + httpThreadPool.getCorePoolSize()
                        + ",max:" + httpThreadPool.getMaximumPoolSize() + ")",
                         String.valueOf(httpThreadPool.getActiveCount()));
            }
            return maps;
        }

        @PostConstruct
        public void initialize() {
        }

        @Override
        public void onApplicationEvent(WebServerInitializedEvent event) {
            WebServer webServer = event.getWebServer();
            // Any other server type, such as Undertow, is ignored here, and the Undertow variant
            // handles it instead.
            if (!(webServer instanceof TomcatWebServer)) {
                return;
            }
            TomcatWebServer container = (TomcatWebServer) webServer;
            // Reads the executor of the Tomcat instance's default connector. If it is not a
            // java.util.concurrent.ThreadPoolExecutor, nothing is captured or registered.
            Executor executor = container.getTomcat().getConnector().getProtocolHandler().getExecutor();
            if (!(executor instanceof ThreadPoolExecutor)) {
                return;
            }
            this.httpThreadPool = (ThreadPoolExecutor) executor;
            // If the event fires for more than one Tomcat server, the last pool seen replaces the
            // field and register is called again.
            StatusExtensionRegister.getInstance().register(this);
        }
    }

    // Undertow counterpart of the Tomcat heartbeat. It reports the Undertow worker task pool under
    // an "Undertow-" key prefix.
    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    @ConditionalOnClass({ UndertowServletWebServerFactory.class, Undertow.class, Servlet.class, CatFilter.class })
    public static class HttpThreadPoolWaterLevelHeartbeatExtenstionForUndertow
    				implements StatusExtension, ApplicationListener<WebServerInitializedEvent> {

        // Stays null until the reflection in onApplicationEvent succeeds. Until then getProperties
        // returns an empty map.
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
            Map<String, String> maps = new HashMap<>();
            if (httpThreadPool != null) {
                maps.put("Undertow-ActiveCount(core:" + httpThreadPool.getCorePoolSize()
                        + ",max:" + httpThreadPool.getMaximumPoolSize() + ")",
                         String.valueOf(httpThreadPool.getActiveCount()));
            }
            return maps;
        }

        @PostConstruct
        public void initialize() {
        }

        @Override
        public void onApplicationEvent(WebServerInitializedEvent event) {
            WebServer webServer = event.getWebServer();
            if (!(webServer instanceof UndertowServletWebServer)) {
                return;
            }
            UndertowServletWebServer container = (UndertowServletWebServer) webServer;
            // Reads the private "undertow" field and then the worker's private "taskPool" field by
            // reflection. Nothing is registered if either field is absent or taskPool is not a
            // ThreadPoolExecutor.
            Field field = org.springframework.util.ReflectionUtils
            								.findField(container.getClass(), "undertow");
            // ReflectionUtils.findField searches the class and its superclasses and returns null
            // when no field has that name.
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            Undertow undertow = (Undertow) org.springframework.util.ReflectionUtils
            										.getField(field, container);
            XnioWorker worker = undertow.getWorker();
            // The search starts from the worker's runtime class, so a taskPool field declared on a
            // superclass of that class is still found.
            field = ReflectionUtils.findField(worker.getClass(), "taskPool");
            if (field == null) {
                return;
            }
            field.setAccessible(true);
            Object taskPool = ReflectionUtils.getField(field, worker);
            // A null taskPool also fails this instanceof check, so nothing is registered in that
            // case.
            if (!(taskPool instanceof ThreadPoolExecutor)) {
                return;
            }
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) taskPool;
            this.httpThreadPool = threadPoolExecutor;
            StatusExtensionRegister.getInstance().register(this);
        }
    }

    // Reports every ThreadPoolExecutorWrapper bean in the refreshed context. It needs only
    // CatFilter on the classpath and CatCondition to match.
    @Configuration
    @Conditional({CatCondition.class})
    @ConditionalOnClass({ CatFilter.class })
    public static class DubiaThreadPoolWaterLevelHeartbeatExtenstion
            				implements StatusExtension, ApplicationListener<ContextRefreshedEvent> {

        // Replaced on each refresh that finds at least one wrapper bean. Otherwise it keeps the
        // previous list.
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
            Map<String, String> maps = new HashMap<>();
            if (threadPools != null) {
                for (ThreadPoolExecutorWrapper threadPool : threadPools) {
                    // Entries are keyed by name, core and max. Two wrappers with the same name and
                    // sizes, for example "order" with core 5 and max 20, produce the same key, and
                    // the later put overwrites the earlier count.
                    maps.put(threadPool.getThreadPoolName() + "-ActiveCount(core:" +threadPool.getCorePoolSize()
                            + ",max:" + threadPool.getMaximumPoolSize() + ")",
                            String.valueOf(threadPool.getActiveCount()));
                }
            }
            return maps;
        }

        @PostConstruct
        public void initialize() {
        }

        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            ApplicationContext applicationContext = event.getApplicationContext();
            try{
                //取出已经初始化的bean
                Map<String, ThreadPoolExecutorWrapper> beansMap = applicationContext.getBeansOfType(ThreadPoolExecutorWrapper.class);
                // An empty result leaves threadPools unchanged. If nothing has been found yet it
                // stays null, so no registration happens.
                if (beansMap != null && !beansMap.isEmpty()){
                    threadPools = new ArrayList<>(beansMap.values());
                }
            }catch (Exception e){
                // ignore
            }
            // Runs on every ContextRefreshedEvent that reaches this listener, so register can be
            // called more than once once a list exists.
            if (threadPools != null) {
                StatusExtensionRegister.getInstance().register(this);
            }
        }
    }

    // Gates most beans in this file. Its first evaluation also sets up the system properties CAT
    // reads, so matches() is where CAT is configured as well as where the decision is made.
    public static class CatCondition implements Condition {
        /**
         * Static, so the setup runs once per class loader however many condition instances Spring
         * creates.
         */
        private static volatile boolean initted = false;

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // Setup happens before the check, so the first evaluation already sees any system
            // properties set here.
            checkCatInited(context.getEnvironment());
            return CatUtils.isCatEnabled();
        }

        private synchronized void checkCatInited(Environment env) {
            if (initted) {
                return;
            }
            // Set before any check, so a run that stops early, for example on a missing
            // application name, is never retried. Later evaluations only query
            // CatUtils.isCatEnabled().
            initted = true;
            String appName = env.getProperty("spring.application.name");
            String catServerIps = env.getProperty("cat.server.ips");
            // Without spring.application.name, the run stops here. Neither CAT_HOME nor
            // cat.server.ips is set.
            if (StringUtils.isEmpty(appName)) {
                logger.warn("you need to set property[spring.application.name] in bootstrap.properties");
                return;
            } else {
                System.setProperty("cat.app.name", appName);
            }
            // For the dev profile, CAT_HOME points under the user's home directory. For example, a
            // home of /home/app gives "/home/app/logs/duibacat/" on a Unix-style separator.
            for (String profile : env.getActiveProfiles()) {
                if ("dev".equals(profile)) {
                    String userHome = System.getProperty("user.home");
                    String logPath = userHome + File.separator + "logs" + File.separator + "duibacat" + File.separator;
                    System.setProperty("CAT_HOME", logPath);
                }
            }
            // Stops without setting cat.server.ips when the property is blank or CatUtils reports
            // that the CAT classes are absent.
            if (StringUtils.isBlank(catServerIps) || !CatUtils.isCatClassExists()) {
                return;
            }
            System.setProperty("cat.server.ips", catServerIps);
            if (CatUtils.isCatEnabled()) {
                return;
            }
        }
    }

}
