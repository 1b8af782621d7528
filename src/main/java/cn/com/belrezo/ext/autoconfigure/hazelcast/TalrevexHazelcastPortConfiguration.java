/*
 * Right after injection, publishes this instance's Hazelcast port into the Eureka application
 * metadata, plus a group string when any group key bean exists. The port comes from the bound
 * properties. The group comes from the first group key bean in order.
 */
package cn.com.belrezo.ext.autoconfigure.hazelcast;

import cn.com.talrevex.boot.hazelcast.EurekaHazelcastGroupKey;

import com.netflix.appinfo.ApplicationInfoManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/**
 * 本实例 hazelcast 的端口和分组key（排序最前的 EurekaHazelcastGroupKey 的 前缀 + key）：写进 eureka 的 metadata，
 * 集群里同一分组的其它实例据此发现本实例
 */
@Configuration
public class TalrevexHazelcastPortConfiguration {

    public static final String HAZELCAST_PORT_METADATA_KEY = "hazelcast.port";

    public static final String HAZELCAST_GROUP_METADATA_KEY = "hazelcast.group";

    @Resource
    private ApplicationInfoManager applicationInfoManager;

    @Resource
    private TalrevexHazelcastProperties talrevexHazelcastProperties;

    @Autowired
    private ObjectProvider<EurekaHazelcastGroupKey> eurekaHazelcastGroupKeys;

    @PostConstruct
    public void registerPort() {
        Map<String, String> metadata = new HashMap<>();
        metadata.put(HAZELCAST_PORT_METADATA_KEY, String.valueOf(getHazelcastPort()));
        // orderedStream sorts the candidate beans by their order, and only the first is used. For
        // example, prefix "a-" with key "x" gives "a-x". With no such bean, the group entry is
        // left out and only the port is published.
        eurekaHazelcastGroupKeys.orderedStream().findFirst()
                .ifPresent(groupKey -> metadata.put(HAZELCAST_GROUP_METADATA_KEY, groupKey.prefix() + groupKey.getKey()));
        // Runs once, from the @PostConstruct method, during this bean's initialization.
        applicationInfoManager.registerAppMetadata(metadata);
    }

    /**
     * Reads the port from the properties on every call; it is 5701 unless configured otherwise.
     */
    public int getHazelcastPort() {
        return talrevexHazelcastProperties.getPort();
    }
}
