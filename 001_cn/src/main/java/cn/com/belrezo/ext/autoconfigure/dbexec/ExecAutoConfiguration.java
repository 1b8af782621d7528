/*
 * Registers the dbexec endpoint bean only when the actuator's enablement condition for the
 * endpoint "dbexec" holds.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import org.springframework.boot.actuate.condition.ConditionalOnEnabledEndpoint;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExecAutoConfiguration {

    @Bean
    @ConditionalOnEnabledEndpoint("dbexec")
    public ExecMvcEndpoint execMvcEndpoint() {
        return new ExecMvcEndpoint();
    }

}
