/*
 * Registers etcd beans unless talrevex.cloud.etcd.enabled is set to false; the enabled case
 * applies even when the property is missing. Which client is used depends on whether the jetcd
 * Client class is on the classpath. With it, a jetcd Client, a delegate wrapping that client, and
 * an endpoint are created. Without it, only a REST-based key-value delegate is built from the same
 * URIs. Either path yields one EtcdKVClientDelegate unless the application defines its own.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd;

import cn.com.belrezo.ext.autoconfigure.data.etcd.actuate.EtcdEndpoint;
import cn.com.belrezo.ext.autoconfigure.data.etcd.actuate.EtcdLastRefreshStateEndpoint;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.JetcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.RestEtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.properties.EtcdProperties;

import io.etcd.jetcd.Client;

import org.springframework.boot.actuate.autoconfigure.endpoint.condition.ConditionalOnAvailableEndpoint;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置类
 */
@Configuration
@ConditionalOnProperty(value = "talrevex.cloud.etcd.enabled", matchIfMissing = true)
@EnableConfigurationProperties(EtcdProperties.class)
public class EtcdAutoConfiguration {

    /**
     * jetcd
     */
    @Configuration
    @ConditionalOnClass(Client.class)
    public static class JetcdConfiguration {
        @Bean
        @ConditionalOnMissingBean(Client.class)
        public Client etcdClient(EtcdProperties etcdProperties) {
            // Every configured URI becomes a jetcd endpoint; the list from EtcdProperties is
            // turned into an array for the builder.
            return Client.builder()
                    .endpoints(etcdProperties.getUris().toArray(new String[0])).build();
        }

        @Bean
        @ConditionalOnMissingBean(EtcdKVClientDelegate.class)
        public EtcdKVClientDelegate etcdKvClientDelegate(Client etcdClient) {
            // Wraps whichever Client bean exists, either the one built above or one supplied by
            // the application.
            return new JetcdKVClientDelegate(etcdClient);
        }


        /**
         * Created only when the endpoint is enabled and exposed; the defaults from
         * TalrevexEnvironmentPostProcessor expose all web endpoints unless another source
         * overrides them.
         */
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnAvailableEndpoint
        public EtcdEndpoint etcdEndpoint(Client etcdClient, EtcdProperties etcdProperties) {
            return new EtcdEndpoint(etcdClient, etcdProperties);
        }
    }

    /**
     *  简单的restetcd 兼容配置，只提供kv功能
     */
    @Configuration
    @ConditionalOnMissingClass("io.etcd.jetcd.Client")
    public static class SimpleRestEtcdClientConfiguration {
        @Bean
        @ConditionalOnMissingBean(EtcdKVClientDelegate.class)
        public EtcdKVClientDelegate etcdKvClientDelegate(EtcdProperties etcdProperties) {
            // This fallback offers only key-value access, so no etcd endpoint bean is registered
            // on this path.
            return new RestEtcdKVClientDelegate(etcdProperties.getUris());
        }



    }

    @Configuration
    @ConditionalOnClass(Endpoint.class)
    protected static class EtcdHealthConfig {
        /**
         * Does not depend on which etcd client is present; only the actuator's Endpoint class and
         * endpoint availability decide whether it is created.
         */
        @Bean
        @ConditionalOnMissingBean
        @ConditionalOnAvailableEndpoint
        public EtcdLastRefreshStateEndpoint etcdLastRefreshStateEndpoint() {
            return new EtcdLastRefreshStateEndpoint();
        }
    }
}
