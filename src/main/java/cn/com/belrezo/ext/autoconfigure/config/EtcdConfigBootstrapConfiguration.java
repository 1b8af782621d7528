/*
 * Exposes an EtcdConfigApplicationContextInitializer instance as a Spring bean from this
 * configuration class.
 */
package cn.com.belrezo.ext.autoconfigure.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EtcdConfigBootstrapConfiguration {

    @Bean
    public EtcdConfigApplicationContextInitializer etcdConfigApplicationContextInitializer() {
        return new EtcdConfigApplicationContextInitializer();
    }

}
