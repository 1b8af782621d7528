/*
 * Registers the CAT aspect as a Spring bean only when the Cat class is on the classpath, so
 * RocketMQ instrumentation follows the presence of that library.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.cat;

import com.dianping.cat.Cat;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Cat for rocket mq configuration
 *
 */
@Configuration
@ConditionalOnClass(Cat.class)
public class RocketmqCatAspectConfiguration {

    @Bean
    public RocketmqCatAspect rocketmqCatAspect() {
        return new RocketmqCatAspect();
    }
}
