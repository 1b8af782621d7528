/*
 * Builds a Hazelcast Config whose members find each other through Eureka, and exposes the
 * HazelcastInstance built from it. The Config bean takes the local Eureka instance's metadata and
 * IP address, its port from the imported port configuration, and a fixed set of heartbeat
 * settings. User properties are applied next, and any HazelcastConfigPostProcessor beans run last.
 * One of two nested configurations, chosen by two properties, supplies the instance: a real member
 * that requires Hazelcast 3.11.x, or a MockHazelcastInstance. Everything applies only when the
 * Eureka client class is present, eureka.client.enabled is not false and discovery is enabled, and
 * it runs before Spring Boot's HazelcastAutoConfiguration.
 */
package cn.com.belrezo.ext.autoconfigure.hazelcast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.TalrevexEurekaAutoServiceRegistration;

import com.hazelcast.config.Config;
import com.hazelcast.config.DiscoveryStrategyConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.spi.properties.GroupProperty;
import com.hazelcast.spring.context.SpringManagedContext;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.discovery.EurekaClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastAutoConfiguration;
import org.springframework.boot.autoconfigure.hazelcast.HazelcastInstanceFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Configuration
@Import({
        TalrevexHazelcastPortConfiguration.class
})
@ConditionalOnClass(EurekaClient.class)
@AutoConfigureBefore(HazelcastAutoConfiguration.class)
@EnableConfigurationProperties({
        TalrevexHazelcastProperties.class
})
@ConditionalOnProperty(value = "eureka.client.enabled", matchIfMissing = true)
@ConditionalOnDiscoveryEnabled
public class TalrevexHazelcastAutoConfiguration {

    // The static block casts this logger to logback's Logger to force INFO, so logback must be the
    // SLF4J binding or loading this class throws ClassCastException.
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(TalrevexHazelcastAutoConfiguration.class);

    static {
        ((Logger) log).setLevel(Level.INFO);
    }

    // Key under which the Spring ApplicationContext is stored in the Hazelcast user context, so
    // code running inside the cluster can look it up.
    public static final String SPRING_APPLICATION_CONTEXT_KEY = "applicationContext";

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private EurekaClient eurekaClient;

    @Resource
    private TalrevexEurekaAutoServiceRegistration talrevexEurekaAutoServiceRegistration;

    @Resource
    private ApplicationInfoManager applicationInfoManager;

    @Resource
    private TalrevexHazelcastProperties talrevexHazelcastProperties;

    // Lets Hazelcast apply Spring injection to objects it creates or deserializes, such as
    // SpringAware tasks.
    @Bean
    public SpringManagedContext springManagedContext() {
        return new SpringManagedContext();
    }

    // Steps run in a fixed order: built-in defaults, then user properties that can override them,
    // then post-processors that see and can change the finished config.
    @Bean
    @Lazy
    public Config hazelcastConfig(
            TalrevexHazelcastPortConfiguration talrevexHazelcastPortConfiguration,// 依赖的port配置
            SpringManagedContext springManagedContext,
            @Autowired(required = false) List<HazelcastConfigPostProcessor> hazelcastConfigPostProcessorList) {

        Config config = new Config();
        // All three built-in join mechanisms are turned off, so members join only through the
        // discovery strategy registered below.
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getAwsConfig().setEnabled(false);
        config.setManagedContext(springManagedContext);

        // metadata
        Map<String, String> metadata = this.applicationInfoManager.getInfo().getMetadata();
        // Each member's attributes mirror the metadata it registered in Eureka, so other members
        // can read it from the Member object.
        config.getMemberAttributeConfig().getAttributes().putAll(metadata);
        config.getUserContext().put(SPRING_APPLICATION_CONTEXT_KEY, this.applicationContext);

        // hazelcast port
        config.getNetworkConfig().setPort(talrevexHazelcastPortConfiguration.getHazelcastPort());
        // With auto-increment off, the member uses exactly this port and startup fails if it is
        // taken, instead of moving to the next port.
        config.getNetworkConfig().setPortAutoIncrement(false);

        // hazelcast settings
        config.setProperty("hazelcast.discovery.enabled", "true");
        config.setProperty("hazelcast.logging.type", "slf4j");
        // Together with bind.any=false, the member listens only on the address it registered in
        // Eureka, where the other members connect.
        config.setProperty("hazelcast.local.localAddress", this.applicationInfoManager.getInfo().getIPAddr());
        config.setProperty("hazelcast.socket.server.bind.any", "false");

        // With the deadline detector, a member is suspected after 20 seconds without a heartbeat,
        // which is four missed 5-second intervals.
        config.setProperty("hazelcast.heartbeat.failuredetector.type", "deadline");
        config.setProperty("hazelcast.heartbeat.interval.seconds", "5");
        config.setProperty("hazelcast.max.no.heartbeat.seconds", "20");
        config.setProperty(GroupProperty.SOCKET_CONNECT_TIMEOUT_SECONDS.getName(), "2");

        // extension-hazelcast settings
        for (Map.Entry<String, String> entry : talrevexHazelcastProperties.getProperties().entrySet()) {
            // These are applied after the defaults above, so a key such as
            // hazelcast.max.no.heartbeat.seconds overrides the 20 set there.
            config.setProperty(entry.getKey(), entry.getValue());
        }

        // register eureka
        Map<String, Comparable> eurekaStrategyProperties = new HashMap<String, Comparable>();

        // set the EurekaClient
        EurekaOneDiscoveryStrategyFactory.setEurekaClient(eurekaClient);

        config.getNetworkConfig().getJoin().getDiscoveryConfig().addDiscoveryStrategyConfig(
                new DiscoveryStrategyConfig(EurekaOneDiscoveryStrategy.class.getName(), eurekaStrategyProperties));

        // 调用扩展
        if (Objects.nonNull(hazelcastConfigPostProcessorList)) {
            this.postProcessorHazelcastConfig(config, hazelcastConfigPostProcessorList);
        }

        return config;
    }

    /**
     * 调用扩展的hazelcastConfig前置处理器
     */
    private void postProcessorHazelcastConfig(Config config, List<HazelcastConfigPostProcessor> hazelcastConfigPostProcessorList) {
        // Processors run in list order, and the first exception stops the rest and is rethrown as
        // a RuntimeException, which fails creation of the Config bean.
        for (HazelcastConfigPostProcessor postProcessor : hazelcastConfigPostProcessorList) {
            try {
                postProcessor.preProcessor(config);
            } catch (Exception e) {
                log.error("预处理HazelcastConfig异常", e);
                throw new RuntimeException(e);
            }
        }
    }

    // Matches only when both properties are missing or "false", so if one is "true" and the other
    // is not, neither nested configuration provides an instance.
    @Configuration
    @ConditionalOnProperty(
            name = {"org.springframework.boot.test.context.SpringBootTestContextBootstrapper",
                    "talrevex.test.mock.hazelcast",},
            havingValue = "false",
            matchIfMissing = true)
    static class HazelcastInstanceConfiguration {

        @Bean(
                destroyMethod = "shutdown"
        )
        @Lazy
        public HazelcastInstance hazelcastInstance(Config config) {

            // The check runs before any networking, so a wrong Hazelcast version fails fast.
            this.checkVersion();
            long start = System.currentTimeMillis();
            // The measured time includes joining the cluster through Eureka discovery, and the
            // declared shutdown destroy method stops the member when the context closes.
            HazelcastInstance instance = new HazelcastInstanceFactory(config).getHazelcastInstance();
            long cost = System.currentTimeMillis() - start;
            log.info("hazelcast is initted in {}ms, clusterState:{}, version:{}, members:{}", new Object[]{cost, instance.getCluster().getClusterState(), instance.getCluster().getClusterVersion(), instance.getCluster().getMembers()});
            return instance;
        }

        private void checkVersion() {
            Package pkg = HazelcastInstance.class.getPackage();
            // The version comes from the jar manifest, so a missing manifest entry leaves it null
            // and the check below throws.
            String version = pkg != null ? pkg.getImplementationVersion() : null;
            // For example, "3.11" and "3.11.2" pass, while "3.12" and "3.110" fail, because only
            // the exact value or the "3.11." prefix is accepted.
            if (!StringUtils.equals(version, "3.11") && !StringUtils.startsWith(version, "3.11.")) {
                throw new IllegalStateException("请把hazelcast版本升级到3.11.*版本, 在你的gradle文件中加入这个配置即可升级：ext['hazelcast.version']='3.11' ");
            }

        }
    }

    @Configuration
    @ConditionalOnProperty(
            name = {"org.springframework.boot.test.context.SpringBootTestContextBootstrapper",
                    "talrevex.test.mock.hazelcast",},
            havingValue = "true")
    static class MockHazelcastInstanceConfiguration {
        // Used only when both properties equal "true", so tests get a HazelcastInstance without
        // starting a cluster.
        @Bean
        @Lazy
        public HazelcastInstance hazelcastInstance() {
            log.info("检测到当前正在执行单元测试，mock 一个 HazelcastInstance ");
            return new MockHazelcastInstance();
        }
    }

    // As a static bean method, the endpoint can be created without instantiating this
    // configuration class or injecting its fields.
    @Bean
    public static HazelcastEndpoint hazelcastEndpoint() {
        return new HazelcastEndpoint();
    }
}
