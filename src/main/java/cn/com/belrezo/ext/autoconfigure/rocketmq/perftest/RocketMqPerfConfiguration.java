/*
 * Registers the RocketMQ perf-test aspect. This happens only when autoconfig/perftest.properties
 * is on the classpath and both the TransmittableThreadLocal class and the AspectJ Aspect class are
 * present.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.perftest;

import com.alibaba.ttl.TransmittableThreadLocal;

import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RocketMQ压测的配置
 */
@Configuration
@ConditionalOnResource(resources = "classpath:autoconfig/perftest.properties")
public class RocketMqPerfConfiguration {

    @Bean
    @ConditionalOnClass({TransmittableThreadLocal.class, Aspect.class})
    public RocketMqPerfAspect getRocketMqPerfAspect() {
        // The aspect's PerfTestFootMarker is injected optionally, so this bean is still created
        // when no marker bean exists.
        return new RocketMqPerfAspect();
    }

}
