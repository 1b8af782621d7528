/*
 * Adds default Spring properties to servlet and reactive applications at startup, with the lowest
 * precedence so anything the application sets wins. The static block builds the fixed defaults.
 * postProcessEnvironment copies them into a mutable map and registers that map as a property
 * source. Helper methods then put values derived from the current environment into the same map,
 * relying on MapPropertySource reading the map itself rather than a copy. Redis auto-configuration
 * is excluded through a separate source placed first.
 */
package cn.com.belrezo.ext.autoconfigure.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * <p>Talrevex boot Properties.</p>
 * <ul>
 * <li>disable actuator metrics</li>
 * <li>undertow worker threads set 200</li>
 * </ul>
 *
 */
public class TalrevexEnvironmentPostProcessor implements EnvironmentPostProcessor {

    /**
     * Name of map.
     */
    @VisibleForTesting
    public static final String TALREVEX_BOOT_DEFAULT_CONFIG = "belreZoDefaultConfig";

    /**
     * default props.
     */
    @VisibleForTesting
    public static final Map<String, String> defProperties;

    static {
        // Wrapped unmodifiable at the end of this block, so every fixed default must be put here.
        Map<String, String> overrideProperties = new HashMap<>();

        //I Disable metrics
        overrideProperties.put("spring.metrics.servo.enabled", "false");
        overrideProperties.put("spring.metrics.export.enabled", "false");

        //II eager load ribbon
        overrideProperties.put("ribbon.eager-load.enabled", "true");
        //III disable Health
        overrideProperties.put("management.health.elasticsearch.enabled", "false");
        overrideProperties.put("management.health.mail.enabled", "false");
        overrideProperties.put("management.health.cassandra.enabled", "false");
        overrideProperties.put("management.health.couchbase.enabled", "false");
        overrideProperties.put("management.health.mongo.enabled", "false");
        overrideProperties.put("management.health.rabbit.enabled", "false");
        overrideProperties.put("management.health.redis.enabled", "false");
        overrideProperties.put("management.health.solr.enabled", "false");
        //IV encoder
        overrideProperties.put("spring.http.encoding.force", "true");
        //V zipkin uses web
        overrideProperties.put("spring.zipkin.sender.type", "web");
        //VI disable discovery-auto-registration
        overrideProperties.put("spring.cloud.service-registry.auto-registration.enabled", "false");
        //VIII include error exception
        overrideProperties.put("server.error.include-exception", "true");
		//IX expose all actuator
        overrideProperties.put("management.endpoints.web.exposure.include", "*");
		//X set zipkin flags
		overrideProperties.put("spring.sleuth.baggage-keys", "X-B3-Flags");
		//XI set write-dates-as-timestamps
		overrideProperties.put("spring.jackson.serialization.write-dates-as-timestamps", "true");
		//XII set use-forward-headers
		overrideProperties.put("server.use-forward-headers", "true");

		//XIV config talrevex config refresh whitelist
		overrideProperties.put("spring.cloud.refresh.refreshable", "");
		overrideProperties.put("spring.cloud.refresh.never-refreshable", "cn.com.belrezo.ext.autoconfigure.perftest.PerfTestRoutingDataSourceForHikari");
		//XV the instance's service group on its Dubbo providers, read by ServiceGroupDubboRouter
		overrideProperties.put("dubbo.provider.parameters.serviceGroupKey", "${talrevex.service.group.key:}");

        // Read-only shared defaults; postProcessEnvironment copies them before adding
        // environment-specific keys.
        defProperties = Collections.unmodifiableMap(overrideProperties);
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // A non-web application returns here with its environment unchanged.
        if ((application.getWebApplicationType() != WebApplicationType.REACTIVE)
                && application.getWebApplicationType() != WebApplicationType.SERVLET) {
            return;
        }
        // A fresh mutable copy is needed because the helpers add keys and defProperties cannot be
        // changed.
        Map<String, Object> properties = new HashMap<>();
        properties.putAll(defProperties);
        PropertySource<?> propertySource = new MapPropertySource(TALREVEX_BOOT_DEFAULT_CONFIG, properties);
        // addLast gives the lowest precedence, so application files, system properties or
        // command-line arguments override any of these defaults.
        environment.getPropertySources().addLast(propertySource);

        configEmbedServletContainerProperties(environment, properties);
        
	    configRedisProperties(environment, properties);

        configEurekaProperties(environment, properties);
    }

    /**
     * 直接采用tomcat的设置作为undertow的设置
     */
    private void configEmbedServletContainerProperties(ConfigurableEnvironment environment, Map<String, Object> properties) {
        // Both spellings are checked; if either is non-blank, the application already chose an
        // undertow worker count and nothing is added.
        String undertowWorkerThreads = environment.getProperty("server.undertow.workerThreads");
        if (StringUtils.isBlank(undertowWorkerThreads)) {
            undertowWorkerThreads = environment.getProperty("server.undertow.worker-threads");
        }
        if (!StringUtils.isBlank(undertowWorkerThreads)) {
            return;
        }
        // Otherwise the Tomcat value is reused. For example, server.tomcat.max-threads=300 yields
        // server.undertow.worker-threads=300. With neither Tomcat spelling set, 200 is used.
        String tomcatWorkerThreads = environment.getProperty("server.tomcat.maxThreads");
        if (StringUtils.isBlank(tomcatWorkerThreads))
            tomcatWorkerThreads = environment.getProperty("server.tomcat.max-threads");
        if (!StringUtils.isBlank(tomcatWorkerThreads)) {
            properties.put("server.undertow.worker-threads", tomcatWorkerThreads);
            return;
        } else {
            properties.put("server.undertow.worker-threads", "200");
        }
    }
    private void configRedisProperties(ConfigurableEnvironment environment, Map<String, Object> properties) {
        String property = "spring.autoconfigure.exclude";
        String excludeAutoConfigClasses = StringUtils.defaultString(environment.getProperty(property), null);
        // skipNulls drops an absent exclude list. With nothing configured, the result is just the
        // RedisAutoConfiguration class name; with "a.B" configured, it is "a.B," followed by that
        // name.
        excludeAutoConfigClasses = Joiner.on(",").skipNulls().join(excludeAutoConfigClasses, RedisAutoConfiguration.class.getName());
        // ahead of the host's own list, which it holds, since the first list found is the one in force
        environment.getPropertySources().addFirst(new MapPropertySource(TALREVEX_BOOT_DEFAULT_CONFIG + ".exclude",
                Collections.singletonMap(property, excludeAutoConfigClasses)));

	    // Without talrevex.redis.host, Redis repositories are also disabled, but through the
	    // low-precedence map, so the application can still switch them on.
	    String redisEnable = environment.getProperty("talrevex.redis.host");
	    if (StringUtils.isBlank(redisEnable)) {
		    property = "spring.data.redis.repositories.enabled";
		    properties.put(property, "false");
	    }
    }


    private void configEurekaProperties(ConfigurableEnvironment environment, Map<String, Object> properties) {
        // The context path is looked up under both spellings. For example,
        // server.context-path=/shop gives eureka.instance.home-page-url-path=/shop; when both are
        // blank, nothing is added.
        String contextPath = environment.getProperty("server.context-path");
        if (StringUtils.isBlank(contextPath)) {
            contextPath = environment.getProperty("server.contextPath");
        }
        if (!StringUtils.isBlank(contextPath)) {
            properties.put("eureka.instance.home-page-url-path", contextPath);
        }
    }

}
