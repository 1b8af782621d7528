/*
 * Registers two actuator endpoints in web applications only: the command-streaming endpoint and
 * the async profiler endpoint. It also enables binding of TalrevexExtExecProperties.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(TalrevexExtExecProperties.class)
public class ExecAutoConfiguration {

    /**
     * With no endpoint named, ConditionalOnAvailableEndpoint takes it from the method's return
     * type, so each bean follows its own endpoint's enablement and exposure settings.
     */
    @Bean
    @ConditionalOnAvailableEndpoint
    public ExecMvcEndpoint execMvcEndpoint() {
        return new ExecMvcEndpoint();
    }

    @Bean
    @ConditionalOnAvailableEndpoint
    public AsyncProfilerEndpoint asyncProfilerEndpoint() {
        return new AsyncProfilerEndpoint();
    }
}
