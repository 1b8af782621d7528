package cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth;

import brave.Tracer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Only active when Brave's Tracer and the RocketMQ client are on the classpath; the plugin and the
 * consume hook are registered together because the plugin injects the hook.
 */
@Configuration
@ConditionalOnClass(value = {Tracer.class}, name = "org.apache.rocketmq.client.hook.ConsumeMessageHook")
public class RocketmqSleuthConfiguration {

    @Bean
    public RocketmqSleuthPlugin rocketmqSleuthPlugin() {
        return new RocketmqSleuthPlugin();
    }

    @Bean
    public RocketmqSleuthConsumeMessageHook rocketmqSleuthConsumeMessageHook() {
        return new RocketmqSleuthConsumeMessageHook();
    }

}
