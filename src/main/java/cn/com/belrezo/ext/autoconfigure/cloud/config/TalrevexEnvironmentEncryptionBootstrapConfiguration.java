/*
 * A configuration that is active only when Spring Cloud's EnvironmentChangeEvent class is on the
 * classpath. It exposes one TalrevexEnvironmentDecryptApplicationInitializer bean.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(name = "org.springframework.cloud.context.environment.EnvironmentChangeEvent")
public class TalrevexEnvironmentEncryptionBootstrapConfiguration {

    /**
     * The bean name comes from this method name.
     */
    @Bean
    public TalrevexEnvironmentDecryptApplicationInitializer talrevexEnvironmentDecryptApplicationListener() {
        return new TalrevexEnvironmentDecryptApplicationInitializer();
    }
}
