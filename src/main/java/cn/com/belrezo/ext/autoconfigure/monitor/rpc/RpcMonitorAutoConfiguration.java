/*
 * Registers the RPC monitoring beans: a registry post-processor for RPC consumer bean definitions
 * and consumer, provider and monitor endpoints. A nested configuration adds a Dubbo-specific
 * consumer post-processor only when Dubbo's reference annotation is on the classpath.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.endpoint.RpcConsumerEndpoint;
import cn.com.belrezo.ext.autoconfigure.monitor.rpc.endpoint.RpcProviderEndpoint;
import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.endpoint.RpcMonitorEndpoint;
import cn.com.belrezo.ext.autoconfigure.dubbo.monitor.rpc.DubboRpcConsumerBeanDefinitionRegistryPostProcessor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RpcMonitorAutoConfiguration {

    /**
     * Declared static so Spring can create this post-processor before the configuration class
     * itself is instantiated, which it needs to run early in bean definition processing.
     */
    @Bean
    public static RpcConsumerBeanDefinitionRegistryPostProcessor rpcConsumerBeanDefinitionRegistryPostProcessor() {
        return new RpcConsumerBeanDefinitionRegistryPostProcessor();
    }

    @Bean
    public RpcConsumerEndpoint rpcConsumerEndpoint() {
        return new RpcConsumerEndpoint();
    }

    @Bean
    public RpcProviderEndpoint rpcProviderEndpoint() {
        return new RpcProviderEndpoint();
    }

    @Bean
    public RpcMonitorEndpoint rpcMonitorEndpoint() {
        return new RpcMonitorEndpoint();
    }

    /**
     * Dubbo consumers: interfaces referenced through Dubbo's reference annotations.
     */
    @Configuration
    @ConditionalOnClass(DubboReference.class)
    public static class DubboRpcConsumerConfiguration {

        @Bean
        public static DubboRpcConsumerBeanDefinitionRegistryPostProcessor dubboRpcConsumerBeanDefinitionRegistryPostProcessor() {
            return new DubboRpcConsumerBeanDefinitionRegistryPostProcessor();
        }
    }
}
