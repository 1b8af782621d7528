/*
 * Publishes a start-up time and a default weight of 100 as Eureka instance metadata when the bean
 * is built and again after each refresh-scope refresh. Each time a fresh map is built. Any
 * DiscoveryMetadataRegister beans may then add or overwrite entries before the whole map goes to
 * ApplicationInfoManager.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import com.netflix.appinfo.ApplicationInfoManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 在eureka自动侦测ip的基础上，注册一些启动时间，权重之类的基础属性
 */
@Configuration
@AutoConfigureAfter(name = "org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration")
@ConditionalOnBean(type = "com.netflix.appinfo.ApplicationInfoManager", search = SearchStrategy.CURRENT)
public class DiscoveryMetadataAutoConfiguration {
    /**
     * Static and set once, so every later refresh publishes the time of the first registration;
     * zero means not yet set.
     */
    private static long serverStartUpTime;

    public static final String SERVER_START_UP_TIME_KEY = "serverStartUpTime";
    public static final String WEIGHT_KEY = "weight";

    @Autowired
    private ApplicationInfoManager applicationInfoManager;

    @Autowired(required = false)
    private List<DiscoveryMetadataRegister> discoveryMetadataRegisters;

    private synchronized long getServerStartUpTime() {
        if (serverStartUpTime == 0) {
            serverStartUpTime = System.currentTimeMillis();
        }
        return serverStartUpTime;
    }

    @EventListener(RefreshScopeRefreshedEvent.class)
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onRefresh(RefreshScopeRefreshedEvent event) {
        registerAppMetadataCommon();
    }

    @PostConstruct
    public void init() {
        registerAppMetadataCommon();
    }

    private void registerAppMetadataCommon() {
        long serverStartUpTime = getServerStartUpTime();
        if (applicationInfoManager != null) {
            Map<String, String> metadata = new HashMap<String, String>();
            metadata.put(SERVER_START_UP_TIME_KEY, String.valueOf(serverStartUpTime));
            metadata.put(WEIGHT_KEY, String.valueOf(100));
            if (discoveryMetadataRegisters != null) {
                // Registers run after the defaults are put, so one that puts weight "50" replaces
                // the default 100.
                for (DiscoveryMetadataRegister register : discoveryMetadataRegisters) {
                    register.registerMetadata(metadata);
                }
            }
            applicationInfoManager.registerAppMetadata(metadata);
        }
    }
}
