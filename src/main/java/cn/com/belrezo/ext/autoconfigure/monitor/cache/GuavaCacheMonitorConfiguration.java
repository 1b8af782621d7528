/*
 * Finds Guava and Caffeine cache fields on Spring beans once the main context refresh event
 * arrives, registers each with a Prometheus collector, and then pushes that collector to a
 * Pushgateway every minute. The configuration is active only when Guava's Cache is on the
 * classpath and the pushgateway address property is set. setApplicationContext must run before the
 * asynchronous listener, because the scan reads the stored context. The scan fills allCacheMap and
 * cacheMetrics, and the scheduled push task then reads cacheMetrics.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;

import com.google.common.cache.Cache;
import com.google.common.collect.Maps;

import io.prometheus.client.exporter.PushGateway;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.ehcache.PersistentUserManagedCache;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.builders.UserManagedCacheBuilder;
import org.ehcache.config.units.EntryUnit;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.core.spi.service.LocalPersistenceService;
import org.ehcache.impl.config.persistence.DefaultPersistenceConfiguration;
import org.ehcache.impl.config.persistence.UserManagedPersistenceContext;
import org.ehcache.impl.persistence.DefaultLocalPersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Guava+Caffeine cache自定义监控埋点
 */
@Configuration
@EnableAsync
@ConditionalOnClass(Cache.class)
@ConditionalOnProperty("prometheus.pushgateway.address")
public class GuavaCacheMonitorConfiguration implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(GuavaCacheMonitorConfiguration.class);

    /**
     * Passed to the collector as the application label for every cache it registers.
     */
    @Value("${spring.application.name}")
    private String currentAppName;

    @Value("${prometheus.pushgateway.address}")
    private String pushGatewayAddress;

    /**
     * The working directory of the process, used as the parent of the "monitor" persistence
     * folder.
     */
    private final String path = System.getProperty("user.dir");
    private final ConcurrentMap<String, Object> allCacheMap = Maps.newConcurrentMap();

    /**
     * The collector is registered once when this instance is created; the push sends this
     * collector itself rather than a registry.
     */
    private final CacheMetricsCollector cacheMetrics = (CacheMetricsCollector) new CacheMetricsCollector().register();
    private final LocalPersistenceService persistenceService = new DefaultLocalPersistenceService(
        new DefaultPersistenceConfiguration(new File(path, "/monitor"))
    );
    private final PersistentUserManagedCache<String, String> monitorCache =
        UserManagedCacheBuilder.newUserManagedCacheBuilder(String.class, String.class)
            .with(new UserManagedPersistenceContext<>("monitorCache", persistenceService))
            .withResourcePools(ResourcePoolsBuilder.newResourcePoolsBuilder().heap(10, EntryUnit.ENTRIES).disk(10, MemoryUnit.MB, true))
            .build(true);

    private ApplicationContext appContext;
    private final String localIp = NetUtils.getLocalIp();
    private final String prometheusJobName = "gauva_cache_monitor";
    /**
     * A single thread, so a push never overlaps the previous one.
     */
    private ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);

    /**
     * spring容器初始化完成事件监听
     */
    @Async
    @EventListener(MainContextRefreshedEvent.class)
    public void loadAllCacheBean() {
        // Every bean definition name is tried, so the scan also reaches beans that nothing else
        // has requested yet.
        String[] beans = appContext.getBeanDefinitionNames();
        String curEnv = SpringEnvironmentUtils.getCurrentEnv();
        for (String beanName : beans) {
            Object beanObj;
            try {
                // getBean can create a bean or fail; a bean that fails is logged at debug level
                // and skipped, so one bad bean does not stop the scan.
                beanObj = appContext.getBean(beanName);
            } catch (BeansException e) {
                log.debug("跳过无法获取的bean: {}", beanName, e);
                continue;
            }
            // Only fields declared on the runtime class are seen, not fields inherited from
            // superclasses.
            Field[] fields = beanObj.getClass().getDeclaredFields();
            if (fields.length == 0) {
                continue;
            }
            addCache(fields, beanName, beanObj, curEnv);
        }
        // 启动Prometheus监控数据推送
        this.pushRecord();
    }

    private void addCache(final Field[] fields, final String beanName, final Object beanObj, final String curEnv) {
        for (Field field : fields) {
            // The declared field type is tested, not the value, so a field declared as Object that
            // holds a cache is not matched.
            boolean isGuava = Cache.class.isAssignableFrom(field.getType());
            boolean isCaffeine = com.github.benmanes.caffeine.cache.Cache.class.isAssignableFrom(field.getType());
            if (!isGuava && !isCaffeine) {
                continue;
            }
            field.setAccessible(true);
            // For example, field "users" on bean "userService" gives the key "userService-users",
            // which is used both as the map key and as the collector name.
            String keyName = String.format("%s-%s", beanName, field.getName());
            try {
                Object cache = null;
                if (isGuava) {
                    cache = field.get(beanObj);
                    allCacheMap.put(keyName, cache);
                }
                if (isCaffeine) {
                    cache = field.get(beanObj);
                    allCacheMap.put(keyName, cache);
                }
                cacheMetrics.addCache(keyName, cache, this.localIp, currentAppName, curEnv);
            } catch (IllegalAccessException ignore) {
            } finally {
                // Runs even when the read fails, so the field's accessibility is reset after each
                // attempt.
                field.setAccessible(false);
            }
        }
    }

    /**
     * Called once at the end of the scan, so caches on beans created later are never added.
     */
    private void pushRecord() {
        // 未配置相应监控指标，无需推送
        if (cacheMetrics.getSize() == 0) {
            return;
        }
        PushGateway pushGateway = new PushGateway(pushGatewayAddress);
        // The first push happens one minute after scheduling and then repeats every minute;
        // pushAdd replaces only the metrics with the same names under this job.
        scheduledThreadPool.scheduleAtFixedRate(() -> {
            try {
                pushGateway.pushAdd(cacheMetrics, prometheusJobName);
            } catch (Exception e) {
                log.error("推送指标到pushgateway异常", e);
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        appContext = applicationContext;
    }
}
