/*
 * Registers PerfTestConfigApplicationContextInitializer as a bean, only when PerfTestEnvCondition
 * matches and autoconfig/perftest.properties is on the classpath.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.cloud.config;

import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestEnvCondition;

import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(PerfTestEnvCondition.class)
@ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
public class PerfTestConfigBootstrapConfiguration {

    /**
     * Each call yields a new instance, but the initializer's run-once guard is static, so a new
     * bean does not reset it.
     */
    @Bean
    public PerfTestConfigApplicationContextInitializer perfTestConfigApplicationContextInitializer() {
        return new PerfTestConfigApplicationContextInitializer();
    }

}
