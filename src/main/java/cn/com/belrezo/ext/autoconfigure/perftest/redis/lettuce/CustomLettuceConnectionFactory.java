package cn.com.belrezo.ext.autoconfigure.perftest.redis.lettuce;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;

/**
 * @description 压测环境lettuce连接自定义
 */
public class CustomLettuceConnectionFactory extends cn.com.belrezo.ext.autoconfigure.perftest.lettuce.CustomLettuceConnectionFactory {
    /**
     * A distinct subclass, so that the exact-class checks in
     * LettuceConnectionFactoryBeanPostProcessor skip the perf-test factories it builds itself; the
     * constructor interceptor does not count them either.
     */
    public CustomLettuceConnectionFactory(RedisStandaloneConfiguration standaloneConfig, LettuceClientConfiguration clientConfig) {
        super(standaloneConfig, clientConfig);
    }
}
