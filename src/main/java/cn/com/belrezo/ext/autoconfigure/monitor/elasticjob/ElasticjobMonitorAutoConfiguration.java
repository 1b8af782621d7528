/*
 * Registers elastic-job monitoring beans when elastic-job is on the classpath. These are a shared
 * manager, an actuator endpoint when that endpoint is available, and a record component that posts
 * through a load-balanced RestTemplate. Ordering after Ribbon's auto-configuration lets the
 * LoadBalancerClient condition see any bean Ribbon defines.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.elasticjob;

import io.elasticjob.lite.api.ElasticJob;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerInterceptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * elasticjob监控：手动触发与执行轨迹的endpoint，执行轨迹定时推送到 prism 服务（按服务名负载均衡）
 */
@Configuration
@ConditionalOnClass(ElasticJob.class)
@AutoConfigureAfter(name = "org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration")
public class ElasticjobMonitorAutoConfiguration {

    @Bean
    public ElasticjobMonitorManager elasticjobMonitorManager() {
        return new ElasticjobMonitorManager();
    }

    /**
     * Created only when the actuator considers this endpoint enabled and exposed.
     */
    @Bean
    @ConditionalOnAvailableEndpoint(endpoint = ElasticjobMonitorMvcEndpoint.class)
    public ElasticjobMonitorMvcEndpoint elasticjobMonitorMvcEndpoint() {
        return new ElasticjobMonitorMvcEndpoint();
    }

    /**
     * Skipped when no LoadBalancerClient bean exists. With spring.application.name unset, appName
     * is injected as an empty string, not null.
     */
    @Bean
    @ConditionalOnBean(LoadBalancerClient.class)
    public ElasticjobRecordCompent elasticjobRecordCompent(ElasticjobMonitorManager elasticjobMonitorManager,
            LoadBalancerClient loadBalancerClient, @Value("${spring.application.name:}") String appName) {
        // The interceptor resolves each request's host, taken as a service name, to an instance.
        // The builder is created here rather than taken from the context, so customizers
        // registered on Spring's RestTemplateBuilder are not applied.
        return new ElasticjobRecordCompent(new RestTemplateBuilder()
                .additionalInterceptors(new LoadBalancerInterceptor(loadBalancerClient)).build(),
                elasticjobMonitorManager, appName);
    }
}
