/*
 * Wires CAT monitoring into a Spring Boot application when the CAT client is enabled and the
 * matching libraries are on the classpath. Each nested configuration is guarded by class
 * conditions and, except for InitCatServer, by CatCondition, so a missing library or disabled CAT
 * drops only that integration. The request filter traces HTTP calls, a bean post-processor
 * attaches the MyBatis plugin to session factories, and several aspect beans cover caches and data
 * stores. Three status extensions report active thread counts for the Dubbo, embedded Tomcat and
 * application executor pools, each registering itself with the CAT status register once its pool
 * is known.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import cn.com.talrevex.catmonitor.CatInstance;
import cn.com.talrevex.catmonitor.mybatis.CatMybatisPlugin;
import cn.com.talrevex.wolf.cache.XMemcacheClient;
import cn.com.talrevex.wolf.redis.RedisClient;
import cn.com.belrezo.ext.autoconfigure.cat.annotation.CatTransactionAspect;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ScheduledThreadPoolExecutorWrapper;
import cn.com.belrezo.ext.autoconfigure.threadpool.wrapper.ThreadPoolExecutorWrapper;

import com.alibaba.dubbo.common.Constants;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.store.DataStore;
import com.alibaba.dubbo.registry.dubbo.DubboRegistry;
import com.dianping.cat.Cat;
import com.dianping.cat.servlet.CatFilter;
import com.dianping.cat.status.StatusExtension;
import com.dianping.cat.status.StatusExtensionRegister;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;
import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.catalina.startup.Tomcat;
import org.apache.hadoop.hbase.client.HTable;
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
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.embedded.EmbeddedServletContainer;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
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
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.Jedis;

/**
 * Class-based proxies are forced, so the aspect beans declared below can advise beans that have no
 * interface, because the proxy subclasses the target.
 */
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Configuration
@Import(SpringMvcConfigForCat.class)
public class CatAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(CatAutoConfiguration.class);
    /**
     * Shared id returned by all three water-level status extensions, so their heartbeat data is
     * reported under the same id.
     */
    private static final String ThreadPoolWaterLevelId = "线程池水位图";

    /**
     * Only active in a servlet web application with the CAT filter classes present and CAT
     * enabled.
     */
    @Configuration
    @ConditionalOnClass({Servlet.class, FilterRegistrationBean.class, CatFilter.class})
    @ConditionalOnWebApplication
    @Conditional(CatCondition.class)
    public static class CatHttpFilterConfiguration {
        @Bean
        public FilterRegistrationBean catHttpFilterConfigurer() {
            // Subclass of the CAT filter that skips tracing for internal RPC calls and static
            // resources and traces everything else through the parent filter.
            CatFilter catFilter = new CatFilter() {
                @Override
                public void doFilter(ServletRequest request, ServletResponse response,
                        FilterChain chain) throws IOException, ServletException {

                    HttpServletRequest req = (HttpServletRequest) request;
                    // A request carrying header X-Rpc equal to "true" is passed straight down the
                    // chain with no CAT transaction; any other value, or no header, falls through
                    // to the checks below.
                    if ("true".equals(req.getHeader("X-Rpc"))) {
                        chain.doFilter(request, response);
                        return;
                    }

                    String uri = req.getRequestURI();
                    // The suffix starts at the first dot in the whole URI, not the last, so
                    // "/static/app.min.js" yields ".min.js" and "/v1.2/app.js" yields ".2/app.js";
                    // neither matches the list, so both are traced.
                    int index = uri.indexOf('.');
                    if (index > 0) {
                        // Lower-casing makes the check case-insensitive, so "/logo.PNG" gives
                        // ".png" and is skipped.
                        String postfix = uri.substring(index).toLowerCase();
                        if (postfix.equals(".js") || postfix.equals(".gif")
                                || postfix.equals(".jpg") || postfix.equals(".png")
                                || postfix.equals(".css") || postfix.equals(".ico")
                                || postfix.equals(".eot") || postfix.equals(".woff")
                                || postfix.equals(".ttf") || postfix.equals(".svg")) {
                            chain.doFilter(request, response);
                            return;
                        }
                    }
                    // Only requests that are neither RPC-flagged nor static reach CAT's own filter
                    // logic.
                    super.doFilter(request, response, chain);
                }
            };

            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(catFilter);
            List<String> urlPatterns = new ArrayList<>();
            urlPatterns.add("/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // Forwards are traced as well as direct requests; include, error and async dispatches
            // are not filtered.
            registrationBean
                    .setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
            // Order 1 places this filter early in the chain relative to filters with higher order
            // values.
            registrationBean.setOrder(1);
            return registrationBean;
        }
    }

    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({SqlSessionTemplate.class, SqlSessionFactoryBean.class,
            SqlSessionFactory.class, CatMybatisPlugin.class, Cat.class})
    public static class MyBatisPostProcessorConfiguration {

        @Bean
        public SpecifiedBeanPostProcessor myBatisPostProcessorConfigurer() {
            // Sees every bean after initialization and, for MyBatis session factories or
            // templates, makes sure the CAT MyBatis interceptor is installed on the factory's
            // configuration.
            return new SpecifiedBeanPostProcessor<Object>() {
                @Override
                public int getOrder() {
                    // Negative order makes this processor run ahead of processors with order zero
                    // or higher.
                    return -1;
                }

                @Override
                public Class<Object> getBeanType() {
                    // Returning Object.class means the processor is offered every bean; the
                    // instanceof checks below do the filtering.
                    return Object.class;
                }

                @Override
                public Object postProcessBeforeInitialization(Object bean, String beanName)
                        throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName)
                        throws BeansException {
                    SqlSessionFactory sqlSessionFactory = null;
                    if (bean instanceof SqlSessionFactory) {
                        sqlSessionFactory = (SqlSessionFactory) bean;
                    }
                    // A template is unwrapped to its factory, so the interceptor is attached at
                    // the factory level whichever of the two beans is seen.
                    if (bean instanceof SqlSessionTemplate) {
                        sqlSessionFactory = ((SqlSessionTemplate) bean).getSqlSessionFactory();
                    }
                    if (sqlSessionFactory == null) {
                        return bean;
                    }
                    // The scan prevents duplicates: if a factory bean is processed first and gets
                    // the plugin, a template later processed with that same factory finds it and
                    // adds nothing.
                    boolean hasCatPlugin = false;
                    if (sqlSessionFactory.getConfiguration().getInterceptors() != null && !sqlSessionFactory
                            .getConfiguration().getInterceptors().isEmpty()) {
                        for (Interceptor plugin : sqlSessionFactory.getConfiguration()
                                .getInterceptors()) {
                            if (plugin instanceof CatMybatisPlugin) {
                                hasCatPlugin = true;
                                break;
                            }
                        }
                    }

                    // A null or empty interceptor list leaves hasCatPlugin false, so the plugin is
                    // added in that case too.
                    if (!hasCatPlugin) {
                        sqlSessionFactory.getConfiguration().addInterceptor(new CatMybatisPlugin());
                    }
                    // The bean itself is returned unchanged; only the shared MyBatis configuration
                    // is modified.
                    return bean;
                }
            };
        }
    }


    /**
     * Aspect bean for the Redis client wrapper, active only when that client, Jedis, CAT and
     * AspectJ are all present.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({RedisClient.class, Jedis.class, Cat.class, Aspect.class})
    public static class CatRediscacheConfiguration {

        @Bean
        public CatRediscachePlugin getCatCachePlugin() {
            return new CatRediscachePlugin();
        }
    }

    /**
     * Aspect bean for Spring Data Redis over Jedis connections.
     */
    @Configuration
    @ConditionalOnClass({JedisConnectionFactory.class, Jedis.class, Cat.class, Aspect.class})
    @Conditional(CatCondition.class)
    public static class CatSpringDataRedisAspectConfiguration {

        @Bean
        public CatSpringDataRedisPlugin catSpringDataRedisAspectPlugin() {
            return new CatSpringDataRedisPlugin();
        }
    }


    /**
     * Aspect bean for the Memcached client wrapper and the xmemcached client.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({XMemcacheClient.class, MemcachedClient.class, Cat.class, Aspect.class})
    public static class CatMemcacheConfiguration {

        @Bean
        public CatMemcachePlugin getCatMemcachePlugin() {
            return new CatMemcachePlugin();
        }
    }


    /**
     * Aspect bean for Spring Data MongoDB operations.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({MongoOperations.class, Cat.class, Aspect.class})
    public static class CatMongodbConfiguration {

        @Bean
        public CatSpringDataMongodbPlugin getCatSpringDataMongodbPlugin() {
            return new CatSpringDataMongodbPlugin();
        }
    }

    /**
     * Declared directly on the outer class with no class condition, so it depends only on
     * CatCondition.
     */
    @Bean
    @Conditional(CatCondition.class)
    public CatTransactionAspect catTransactionAspect() {
        return new CatTransactionAspect();
    }


    /**
     * Aspect bean for Spring Data Elasticsearch operations.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({ElasticsearchOperations.class, Cat.class, Aspect.class})
    public static class CatElasticsearchConfiguration {
        @Bean
        public CatSpringDataElasticSearchPlugin getCatSpringDataElasticSearchPlugin() {
            return new CatSpringDataElasticSearchPlugin();
        }
    }

    /**
     * Aspect bean for Spring Data HBase; its class condition does not include the CAT Cat class,
     * unlike the other aspect configurations.
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({HbaseTemplate.class, HTable.class, Aspect.class})
    public static class CatHbaseConfiguration {
        @Bean
        public CatSpringDataHbaseAspect catSpringDataHbaseAspect() {
            return new CatSpringDataHbaseAspect();
        }
    }

    /**
     * Not gated by CatCondition, so it is created whenever the CAT classes are present, and it
     * calls CatInstance.isEnable() on every context refresh.
     */
    @Configuration
    @ConditionalOnClass(Cat.class)
    public static class InitCatServer implements ApplicationListener<ContextRefreshedEvent>, Ordered {

        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            CatInstance.isEnable();
        }

        /**
         * Order -3 puts this listener ahead of listeners with higher order values for the same
         * refresh event.
         */
        @Override
        public int getOrder() {
            // cat优先初始化
            return -3;
        }
    }


    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({DubboRegistry.class, DataStore.class, CatFilter.class})
    public static class DubboThreadPoolWaterLevelHeartbeatExtenstion
            implements StatusExtension, Initializable {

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
            // The Dubbo data store is fetched as the default extension each time properties are
            // read, so executors created after startup are also reported.
            DataStore dataStore = ExtensionLoader.getExtensionLoader(DataStore.class)
                    .getDefaultExtension();
            // Entries are keyed by port with the executor service as value; only values that are
            // ThreadPoolExecutor instances produce a property.
            Map<String, Object> executors = dataStore.get(Constants.EXECUTOR_SERVICE_COMPONENT_KEY);
            for (Map.Entry<String, Object> entry : executors.entrySet()) {
                String port = entry.getKey();
                ExecutorService executor = (ExecutorService) entry.getValue();
                if (executor != null && executor instanceof ThreadPoolExecutor) {
                    ThreadPoolExecutor tp = (ThreadPoolExecutor) executor;
                    // With a single executor the port is left out: core 200 and max 200 give key
                    // "Dubbo-ActiveCount(core:200,max:200)"; with two executors one on port 20880
                    // gives "Dubbo-ActiveCount(port:20880,core:200,max:200)". The value is the
                    // current active thread count as a string.
                    String portStr = executors.size() == 1 ? "" : "port:" + port + ",";
                    maps.put("Dubbo-ActiveCount(" + portStr + "core:" + tp.getCorePoolSize() + ","
                            + "max:" + tp.getMaximumPoolSize() + ")",
                            String.valueOf(tp.getActiveCount()));
                }
            }
            return maps;
        }

        @PostConstruct
        @Override
        public void initialize() throws InitializationException {
            StatusExtensionRegister.getInstance().register(this);
        }
    }


    /**
     * 默认的tomcat容器的线程池监控
     */
    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnWebApplication
    @ConditionalOnClass({TomcatEmbeddedServletContainerFactory.class, Tomcat.class,
            Servlet.class, CatFilter.class})
    public static class HttpThreadPoolWaterLevelHeartbeatExtenstion
            implements StatusExtension, Initializable,
            ApplicationListener<EmbeddedServletContainerInitializedEvent> {
        // Set once from the container event; stays null if the container is not Tomcat or its
        // executor is not a ThreadPoolExecutor.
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
            // Until the container event has captured a pool, the property map is empty.
            if (httpThreadPool != null) {
                maps.put(
                        "Http-ActiveCount(" + "core:" + httpThreadPool.getCorePoolSize() + ","
                                + "max:" + httpThreadPool.getMaximumPoolSize() + ")",
                        String.valueOf(httpThreadPool.getActiveCount()));
            }

            return maps;
        }

        // Empty on purpose for this class: registration waits until the Tomcat executor is known,
        // in onApplicationEvent.
        @PostConstruct
        @Override
        public void initialize() throws InitializationException {
        }

        @Override
        public void onApplicationEvent(EmbeddedServletContainerInitializedEvent event) {
            EmbeddedServletContainer servletContainer = event.getEmbeddedServletContainer();
            if (!(servletContainer instanceof TomcatEmbeddedServletContainer)) {
                return;
            }

            TomcatEmbeddedServletContainer container = (TomcatEmbeddedServletContainer) servletContainer;
            // The executor is read from the Tomcat connector's protocol handler, so it is the pool
            // that serves HTTP requests on that connector.
            Executor executor = container.getTomcat().getConnector().getProtocolHandler()
                    .getExecutor();
            if (!(executor instanceof ThreadPoolExecutor)) {
                return;
            }
            httpThreadPool = (ThreadPoolExecutor) executor;
            // Registered only after the pool field is set, so the first report can already include
            // the HTTP pool.
            StatusExtensionRegister.getInstance().register(this);
        }
    }


    @Configuration
    @Conditional(CatCondition.class)
    @ConditionalOnClass({CatFilter.class})
    public static class DubiaBizThreadPoolWaterLevelHeartbeatExtenstion
            implements StatusExtension, Initializable,
            ApplicationListener<ContextRefreshedEvent> {
        // Both fields are filled from beans named "executorService" and "scheduledExecutorService"
        // when a context refresh happens; either may stay null.
        private ThreadPoolExecutorWrapper executorService;
        private ScheduledThreadPoolExecutorWrapper scheduledExecutorService;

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
            // Each pool adds its own key only when it was found, so the map may hold zero, one or
            // two entries.
            if (executorService != null) {
                maps.put("TalrevexBiz-ActiveCount(" + "core:" + executorService.getCorePoolSize() + ","
                                + "max:" + executorService.getMaximumPoolSize() + ")",
                        String.valueOf(executorService.getActiveCount()));
            }

            if (scheduledExecutorService != null) {
                maps.put("TalrevexBizScheduled-ActiveCount("
                                + "core:" + scheduledExecutorService.getCorePoolSize() + ","
                                + "max:" + scheduledExecutorService.getMaximumPoolSize() + ")",
                        String.valueOf(scheduledExecutorService.getActiveCount()));
            }

            return maps;
        }

        @PostConstruct
        @Override
        public void initialize() throws InitializationException {
        }

        // Looks the pools up by bean name after refresh, when all singletons exist, rather than by
        // injection, so an application without these beans still starts.
        @Override
        public void onApplicationEvent(ContextRefreshedEvent event) {
            ApplicationContext applicationContext = event.getApplicationContext();
            try {
                // getBean throws when no bean has this name; the exception is swallowed and the
                // field simply stays null, and a bean of another type is ignored.
                Object executorService = applicationContext.getBean("executorService");
                if (executorService != null
                        && executorService instanceof ThreadPoolExecutorWrapper) {
                    this.executorService = (ThreadPoolExecutorWrapper) executorService;
                }
            } catch (Exception ignored) {
            }

            try {
                Object scheduledExecutorService = applicationContext.getBean("scheduledExecutorService");
                if (scheduledExecutorService != null
                        && scheduledExecutorService instanceof ScheduledThreadPoolExecutorWrapper) {
                    this.scheduledExecutorService = (ScheduledThreadPoolExecutorWrapper) scheduledExecutorService;
                }
            } catch (Exception ignored) {
            }

            // The extension is registered only if at least one pool was found, so an application
            // with neither bean reports nothing from here.
            if(this.executorService != null || this.scheduledExecutorService != null){
                StatusExtensionRegister.getInstance().register(this);
            }
        }
    }


    /**
     * Shared condition for all CAT integrations above; each one is created only when
     * CatUtils.isCatEnabled() returns true during configuration processing.
     */
    private static class CatCondition implements Condition {
        @Override
        public boolean matches(ConditionContext conditionContext,
                AnnotatedTypeMetadata annotatedTypeMetadata) {
            return CatUtils.isCatEnabled();
        }
    }
}
