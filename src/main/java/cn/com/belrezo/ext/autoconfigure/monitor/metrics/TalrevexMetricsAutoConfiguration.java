/*
 * Registers a TalrevexProcessorMetrics bean through Spring Boot auto-configuration, but only when
 * Micrometer's MeterRegistry class is on the classpath. It is ordered after Spring Boot's own
 * metrics auto-configuration.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.metrics;

import io.micrometer.core.instrument.MeterRegistry;

import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(MeterRegistry.class)
@AutoConfigureAfter(MetricsAutoConfiguration.class)
public class TalrevexMetricsAutoConfiguration {

    /**
     * processor 指标暴露
     * A bean providing processor metrics
     */
    @Bean
    @ConditionalOnMissingBean
    public TalrevexProcessorMetrics talrevexProcessorMetrics() {
        // Skipped if the application defines its own TalrevexProcessorMetrics bean.
        return new TalrevexProcessorMetrics();
    }

}
