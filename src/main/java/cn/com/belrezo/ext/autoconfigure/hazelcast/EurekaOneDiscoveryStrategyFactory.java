/*
 * Supplies hazelcast with the eureka discovery strategy. The eureka client reaches each new
 * strategy through a static field that must be set before hazelcast asks for strategies, since the
 * factory itself is loaded through META-INF/services.
 */
package cn.com.belrezo.ext.autoconfigure.hazelcast;

import com.hazelcast.config.properties.PropertyDefinition;
import com.hazelcast.logging.ILogger;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.DiscoveryStrategy;
import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;
import com.netflix.discovery.EurekaClient;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * 创建 EurekaOneDiscoveryStrategy；hazelcast 通过 META-INF/services 加载本工厂，EurekaClient 由自动配置事先设置
 */
public class EurekaOneDiscoveryStrategyFactory implements DiscoveryStrategyFactory {

    /**
     * volatile so a client set on one thread is visible to the hazelcast thread that creates
     * strategies.
     */
    private static volatile EurekaClient eurekaClient;

    public static void setEurekaClient(EurekaClient client) {
        eurekaClient = client;
    }

    @Override
    public Class<? extends DiscoveryStrategy> getDiscoveryStrategyType() {
        return EurekaOneDiscoveryStrategy.class;
    }

    @Override
    public DiscoveryStrategy newDiscoveryStrategy(DiscoveryNode discoveryNode, ILogger logger,
                                                  Map<String, Comparable> properties) {
        // The client is read when the strategy is created; a strategy made before setEurekaClient
        // keeps null and discovers nothing.
        return new EurekaOneDiscoveryStrategy(eurekaClient, logger, properties);
    }

    @Override
    public Collection<PropertyDefinition> getConfigurationProperties() {
        return Collections.emptyList();
    }
}
