/*
 * Sets default properties for web applications when Spring Boot prepares the environment;
 * applications that are neither servlet nor reactive are left untouched. The fixed defaults in
 * defProperties are copied into a fresh map and registered as the lowest-precedence property
 * source. The three helper methods then read the environment and add derived defaults to that same
 * map. configRedisProperties also registers a separate highest-precedence source that extends the
 * auto-configuration exclude list.
 */
package cn.com.belrezo.ext.autoconfigure.config;

import cn.com.belrezo.ext.autoconfigure.data.redis.TalrevexRedisCondition;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * 处理一些默认值
 * 默认值放在优先级最低的配置源里，可以被其他配置覆盖
 */
public class TalrevexEnvironmentPostProcessor implements EnvironmentPostProcessor {

    /**
     * Shared, read-only template for every call; postProcessEnvironment copies it so that
     * per-application additions never reach this static map.
     */
    @VisibleForTesting
    public final static Map<String, String> defProperties;

    static {
        Map<String, String> overrideProperties = new HashMap<>();

        //关闭servo
        overrideProperties.put("spring.metrics.servo.enabled", "false");

        //关闭export
        overrideProperties.put("spring.metrics.export.enabled", "false");
        //ribbon预加载
        overrideProperties.put("ribbon.eager-load.enabled", "true");

        //关闭各种依赖健康检测
        overrideProperties.put("management.health.elasticsearch.enabled", "false");
        overrideProperties.put("management.health.mail.enabled", "false");
        overrideProperties.put("management.health.cassandra.enabled", "false");
        overrideProperties.put("management.health.couchbase.enabled", "false");
        overrideProperties.put("management.health.mongo.enabled", "false");
        overrideProperties.put("management.health.rabbit.enabled", "false");
        overrideProperties.put("management.health.redis.enabled", "false");
        overrideProperties.put("management.health.solr.enabled", "false");
        overrideProperties.put("management.health.hazelcast.enabled", "false");

        overrideProperties.put("spring.http.encoding.force", "true");

        //修改zipkin模式到web
        overrideProperties.put("spring.zipkin.sender.type", "web");
        overrideProperties.put("spring.cloud.service-registry.auto-registration.enabled", "false");
        overrideProperties.put("server.error.include-exception", "true");
        overrideProperties.put("management.endpoints.web.exposure.include", "*");
        overrideProperties.put("spring.sleuth.baggage-keys", "X-B3-Flags");
        //时间返回格式使用时间戳
        overrideProperties.put("spring.jackson.serialization.write-dates-as-timestamps", "true");
        overrideProperties.put("server.use-forward-headers", "true");

        //动态刷新配置
        overrideProperties.put("spring.cloud.refresh.refreshable", "");
        overrideProperties.put("eureka.client.refresh.enable", "false");
        overrideProperties.put("spring.cloud.refresh.never-refreshable", "cn.com.belrezo.ext.autoconfigure.perftest.PerfTestRoutingDataSourceForHikari");
        defProperties = Collections.unmodifiableMap(overrideProperties);
    }

    /**
     * Name of the default source; with the ".exclude" suffix it also names the source that holds
     * the extended exclude list.
     */
    @VisibleForTesting
    public static final String TALREVEX_BOOT_DEFAULT_CONFIG = "belreZoDefaultConfig";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // NONE-type applications get neither the defaults nor the extra auto-configuration
        // exclusions.
        if(application.getWebApplicationType() != WebApplicationType.REACTIVE && application.getWebApplicationType() != WebApplicationType.SERVLET ){
            return;
        }
        // A mutable copy is required, because the helpers below keep putting derived keys into
        // this map after it has been wrapped and registered.
        Map<String, Object> properties = new HashMap<>();
        properties.putAll(defProperties);
        PropertySource<?> propertySource = new MapPropertySource(TALREVEX_BOOT_DEFAULT_CONFIG, properties);
        environment.getPropertySources().addLast(propertySource);

        // The helpers run after the defaults are registered, so their lookups already see them;
        // none of the keys they read is among the fixed defaults.
        configEmbedServletContainerProperties(environment,properties);
        configRedisProperties(environment,properties);
        configEurekaProperties(environment,properties);

    }

    /**
     * The worker count is copied from Tomcat's setting only when no Undertow setting exists under
     * either spelling. For example, server.tomcat.max-threads=400 gives
     * server.undertow.worker-threads=400, and with neither property set it falls back to 200.
     */
    private void configEmbedServletContainerProperties(ConfigurableEnvironment environment, Map<String, Object> properties) {
        String undertowWorkerThreads = environment.getProperty("server.undertow.workerThreads");
        if(StringUtils.isBlank(undertowWorkerThreads)){
            undertowWorkerThreads = environment.getProperty("server.undertow.worker-threads");
        }
        if(!StringUtils.isBlank(undertowWorkerThreads)){
            //用户自己配置了 undertow的worker线程数，则不进行处理
            return;
        }
        //比照tomcat的最大线程数，设置undertow的woker线程池线程数
        String tomcatWorkerThreads = environment.getProperty("server.tomcat.maxThreads");
        if(StringUtils.isBlank(tomcatWorkerThreads)){
            tomcatWorkerThreads = environment.getProperty("server.tomcat.max-threads");
        }

        if(!StringUtils.isBlank(tomcatWorkerThreads)){
            //用户自己配置了 自动设置成相同的线程数
            properties.put("server.undertow.worker-threads",tomcatWorkerThreads);
        }else{
            // 默认设置成200
            properties.put("server.undertow.worker-threads","200");
        }

    }

    /**
     * The current exclude value is kept as one comma-separated entry, and three fixed classes are
     * appended after it. For example, an existing value "a.B" becomes
     * "a.B,org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration,…HazelcastHealthContributorAutoConfiguration,…RedisReactiveAutoConfiguration".
     * When no value exists, only the three classes remain.
     */
    private void configRedisProperties(ConfigurableEnvironment environment,Map<String, Object> properties){
        String property = EnableAutoConfiguration.EXCLUDE_PROPERTY;
        String excludeAutoConfigClasses = StringUtils.defaultString(environment.getProperty(property), null);
        List<String> excludeList = new ArrayList<>();
        if(StringUtils.isNotBlank(excludeAutoConfigClasses)){
            // A blank value is never added, so the join starts with no empty element.
            excludeList.add(excludeAutoConfigClasses);
        }
        excludeList.add(RedisAutoConfiguration.class.getName());
        excludeList.add("org.springframework.boot.actuate.autoconfigure.hazelcast.HazelcastHealthContributorAutoConfiguration");
        excludeList.add("org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration");
        excludeAutoConfigClasses = Joiner.on(",").skipNulls().join(excludeList);
        // ahead of the host's own list, which it holds, since the first list found is the one in force
        environment.getPropertySources().addFirst(new MapPropertySource(TALREVEX_BOOT_DEFAULT_CONFIG + ".exclude",
                Collections.singletonMap(property, excludeAutoConfigClasses)));
        // Redis repositories are switched off only when TalrevexRedisCondition reports the Redis
        // auto-configuration as disabled for this environment.
        if (!TalrevexRedisCondition.isRedisAutoConfigEnable(environment)) {
            properties.put("spring.data.redis.repositories.enabled","false");
        }

    }

    /**
     * The context path is read from either spelling, with the dashed form tried first, and then
     * copied into Eureka's home page path. For example, server.context-path=/api sets
     * eureka.instance.home-page-url-path=/api; without either property, nothing is added.
     */
    private void configEurekaProperties(ConfigurableEnvironment environment,Map<String, Object> properties){
        String contextPath = environment.getProperty("server.context-path");
        if(StringUtils.isBlank(contextPath)){
            contextPath = environment.getProperty("server.contextPath");
        }
        if(!StringUtils.isBlank(contextPath)){
            properties.put("eureka.instance.home-page-url-path",contextPath);
        }


    }
}
