package cn.com.belrezo.ext.autoconfigure.hazelcast;

import com.netflix.appinfo.ApplicationInfoManager;

import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;

/**
 * 本实例 hazelcast 的端口：写进 eureka 的 metadata，集群里的其它实例据此发现本实例
 */
@Configuration
public class TalrevexHazelcastPortConfiguration {

    public static final String HAZELCAST_PORT_METADATA_KEY = "hazelcast.port";

    @Resource
    private ApplicationInfoManager applicationInfoManager;

    @Resource
    private TalrevexHazelcastProperties talrevexHazelcastProperties;

    @PostConstruct
    public void registerPort() {
        applicationInfoManager.registerAppMetadata(Collections.singletonMap(HAZELCAST_PORT_METADATA_KEY,
                String.valueOf(getHazelcastPort())));
    }

    public int getHazelcastPort() {
        return talrevexHazelcastProperties.getPort();
    }
}
