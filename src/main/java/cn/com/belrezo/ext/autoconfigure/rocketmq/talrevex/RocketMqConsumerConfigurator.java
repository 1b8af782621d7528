/*
 * Enables binding of TalrevexRocketMqProperties and exposes the listener container factory as a
 * bean.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(TalrevexRocketMqProperties.class)
public class RocketMqConsumerConfigurator {

    /**
     * Because the method is static, Spring can call it without first creating an instance of this
     * configuration class.
     */
    @Bean
    public static TalrevexRocketmqListenerContainerFactory talrevexRocketMqListenerContainerFactory() {
        return new TalrevexRocketmqListenerContainerFactory();
    }
}
