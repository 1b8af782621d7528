package cn.com.belrezo.ext.autoconfigure.perftest.redis.lettuce;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

/**
 * @description 压测环境lettuce连接自定义
 */
public class CustomLettuceConnectionFactory extends LettuceConnectionFactory {
    /**
     * A distinct subclass, so that the exact-class checks in
     * LettuceConnectionFactoryBeanPostProcessor skip the perf-test factories it builds itself.
     */
    public CustomLettuceConnectionFactory(RedisStandaloneConfiguration standaloneConfig, LettuceClientConfiguration clientConfig) {
        super(standaloneConfig, clientConfig);
    }
}
