/*
 * Registers the encrypting DataSource post-processor only when the custom condition matches. It
 * also binds the talrevex.db.encrypt properties and runs before Spring Boot's own DataSource
 * auto-configuration.
 */
package cn.com.belrezo.ext.autoconfigure.datasource.encrypt;

import cn.com.belrezo.ext.autoconfigure.datasource.encrypt.config.TalrevexDBEncryptProperties;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Ordered before DataSourceAutoConfiguration, and only active when TalrevexDBEncryptCondition
 * matches.
 */
@Configuration
@EnableConfigurationProperties(TalrevexDBEncryptProperties.class)
@Conditional(TalrevexDBEncryptCondition.class)
@AutoConfigureBefore(value = DataSourceAutoConfiguration.class)
public class EncryptDataSourceAutoConfiguration {

    /**
     * Static, so the container can create this processor early without first building the
     * configuration class; the processor receives its properties later through field injection.
     */
    @Bean
    public static EncryptDataSourceSpecifiedBeanPostProcessor encryptDataSourceSpecifiedBeanPostProcessor() {
        return new EncryptDataSourceSpecifiedBeanPostProcessor();
    }

}
