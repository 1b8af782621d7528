/*
 * Spring configuration that finds Guava and Caffeine caches held in bean fields and exports their
 * metrics to a Prometheus Pushgateway. It activates only when both cache libraries are on the
 * classpath and the pushgateway address property is set. afterPropertiesSet initialises
 * CacheMonitorManager first. After the main context refresh, loadAllCacheBean scans the beans,
 * hands each cache to both the manager and the collector, then starts a one-minute push loop.
 * close undoes all three: collector, thread and manager.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.belrezo.ext.autoconfigure.data.etcd.EtcdAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.PushGateway;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * @Description 缓存监控采集器
 */
@Configuration
@EnableAsync
@ConditionalOnClass({CacheBuilder.class, Caffeine.class})
@ConditionalOnProperty("prometheus.pushgateway.address")
@AutoConfigureAfter({EtcdAutoConfiguration.class})
public class CacheMonitorConfiguration implements ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(CacheMonitorConfiguration.class);


    @Value("${spring.application.name}")
    private String currentAppName;

    @Value("${prometheus.pushgateway.address}")
    private String pushGatewayAddress;

    private final CollectorRegistry collectorRegistry = CollectorRegistry.defaultRegistry;
    // The collector is registered into the JVM-wide default registry when this bean is
    // constructed, so close must unregister it before another instance can register again.
    private final CacheMetricsCollector cacheMetrics = new CacheMetricsCollector().register(collectorRegistry);

    private ApplicationContext appContext;

    // Resolved once at construction; the same value labels every cache and forms the Pushgateway
    // grouping key.
    private final String localIp = NetUtils.getLocalIp();

    private final String prometheusJobName = "cache_monitor";

    // One thread is enough because pushRecord schedules a single periodic task per scan.
    private ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);

    @Resource
    private EtcdKVClientDelegate etcdKVClientDelegate;

    /**
     * A hot restart starts this configuration again in the same JVM: its collector, push thread and
     * record store go with the context.
     */
    @PreDestroy
    public void close() {
        collectorRegistry.unregister(cacheMetrics);
        scheduledThreadPool.shutdown();
        CacheMonitorManager.close();
    }

    /**
     * 扫描所有bean中的缓存字段， 暂时不支持嵌套
     */
    @Async
    @EventListener(MainContextRefreshedEvent.class)
    public void loadAllCacheBean() {
        // Runs on an async thread after the refresh event, so appContext is already set by
        // setApplicationContext. Only bean definitions of this context are listed, not those of a
        // parent context.
        String[] beans = appContext.getBeanDefinitionNames();
        String curEnv = SpringEnvironmentUtils.getCurrentEnv();
        for (String beanName : beans) {
            Object beanObj;
            try {
                // getBean may create lazy beans here; a bean that fails to resolve is logged and
                // skipped rather than aborting the whole scan.
                beanObj = appContext.getBean(beanName);
            } catch (BeansException e) {
                log.warn("bean {} 获取失败，跳过缓存扫描", beanName, e);
                continue;
            }
            // The runtime class is used, so only fields declared directly on it are scanned, not
            // inherited ones.
            Class beanObjClass = beanObj.getClass();
            // A class-level exclusion annotation skips every field of the bean.
            if (beanObjClass.getAnnotation(CacheMonitorExclude.class) != null) {
                continue;
            }
            Field[] fields = beanObj.getClass().getDeclaredFields();
            if (fields.length == 0) {
                continue;
            }
            addCache(fields, beanName, beanObj, curEnv);
        }

        // 异步推送
        pushRecord();
    }

    private void addCache(Field[] fields, String beanName, Object beanObj, String curEnv) {
        for (Field field : fields) {
            if (field.getAnnotation(CacheMonitorExclude.class) != null) {
                continue;
            }
            // Chosen by the field's declared type, not its value: a Guava LoadingCache field
            // matches, while an Object field holding a cache does not.
            boolean isGuava = Cache.class.isAssignableFrom(field.getType());
            boolean isCaffeine = com.github.benmanes.caffeine.cache.Cache.class.isAssignableFrom(
                    field.getType());
            if (isGuava || isCaffeine) {
                field.setAccessible(true);
                // For bean "userService" and field "userCache" the key is "userService-userCache",
                // shared by the manager and the collector.
                String keyName = String.format("%s-%s", beanName, field.getName());
                try {
                    // The field value is passed on as read, so a field that is still null reaches
                    // saveCache and addCache as null.
                    Object cache = null;
                    if (isGuava) {
                        cache = field.get(beanObj);
                        CacheMonitorManager.saveCache(cache, keyName);
                    }
                    if (isCaffeine) {
                        cache = field.get(beanObj);
                        CacheMonitorManager.saveCache(cache, keyName);
                    }
                    // Reached for either cache type once the manager has stored it.
                    cacheMetrics.addCache(keyName, cache, localIp, currentAppName, curEnv);
                } catch (IllegalAccessException e) {
                } finally {
                    // Runs even when the read throws, restoring the field's accessibility flag.
                    field.setAccessible(false);
                }
            }
        }
    }

    /**
     * 推送指标到pushgateway
     */
    private void pushRecord() {
        // 如果收集的指标数为0，不创建线程了
        if (cacheMetrics.getSize() == 0) {
            // With nothing collected no task is scheduled, and the pool thread stays idle until
            // close.
            return;
        }
        // Grouping by ip keeps each host's metrics in its own group under the cache_monitor job;
        // pushAdd replaces only metrics of the same name in that group.
        PushGateway pushGateway = new PushGateway(pushGatewayAddress);
        Map<String, String> groupingKey = Maps.newHashMap();
        groupingKey.put("ip", localIp);
        // The first push comes one minute after the scan, then one per minute. Exceptions are
        // caught because a periodic task that throws suppresses all later runs.
        scheduledThreadPool.scheduleAtFixedRate(() -> {
                    try {
                        pushGateway.pushAdd(collectorRegistry, prometheusJobName, groupingKey);
                    } catch (Exception e) {
                        log.error("推送指标到pushgateway异常", e);
                    }
                }
                , 1, 1, TimeUnit.MINUTES
        );
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        this.appContext = applicationContext;
    }


    @Override
    public void afterPropertiesSet() {
        // Runs after injection, so the application context and currentAppName are already populated
        // before the manager is initialised.
        Environment env = appContext.getEnvironment();
        // When server.port is not set, the manager is given 8080.
        CacheMonitorManager.init(env, currentAppName, env.getProperty("server.port", Integer.class, 8080));
    }

    // Registered only in servlet web applications with Spring MVC on the classpath, so non-web
    // apps still get the metrics push without the filter.
    @Configuration
    @ConditionalOnClass({ Servlet.class, DispatcherServlet.class, WebMvcConfigurerAdapter.class })
    @ConditionalOnWebApplication
    public static class CacheMonitorFilterConfiguration{

        @Bean
        public FilterRegistrationBean cacheMonitorFilterConfiguration(){
            // The filter sees only requests under /monitor/cache/.
            CacheMonitorFilter filter = new CacheMonitorFilter();
            FilterRegistrationBean registrationBean = new FilterRegistrationBean();
            registrationBean.setFilter(filter);
            List<String> urlPatterns = new ArrayList<String>();
            urlPatterns.add("/monitor/cache/*");
            registrationBean.setUrlPatterns(urlPatterns);
            // 只拦截请求
            registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
            // One step after the highest precedence, so this filter runs ahead of nearly every
            // other filter in the chain.
            registrationBean.setOrder(Ordered.HIGHEST_PRECEDENCE +1);
            return registrationBean;
        }

    }

}
