/*
 * Registers the scene-aware Ribbon server list filter as a bean, but only when IPing, IRule,
 * ILoadBalancer and IPingStrategy are all on the classpath.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.cloud.netflix.ribbon;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IPingStrategy;
import com.netflix.loadbalancer.IRule;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({IPing.class, IRule.class, ILoadBalancer.class, IPingStrategy.class})
public class PerfTestRibbonCustomAutoConfiguration {

    @Bean
    public PerfTestRibbonServerListFilter perfTestRibbonServerListFilter() {
        return new PerfTestRibbonServerListFilter();
    }
}
