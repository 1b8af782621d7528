/*
 * Binds Hazelcast settings under a configuration prefix: a listening port defaulting to 5701 and a
 * string map of extra properties. Lombok generates the accessors.
 */
package cn.com.belrezo.ext.autoconfigure.hazelcast;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * talrevex.hazelcast.*：port 是本实例 hazelcast 监听的端口，properties 里的每一项原样设置为 hazelcast 的属性
 */
@Data
@ConfigurationProperties(prefix = "talrevex.hazelcast")
public class TalrevexHazelcastProperties {

    private int port = 5701;

    private Map<String, String> properties = new HashMap<>();
}
