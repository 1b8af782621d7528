/*
 * A plain LettuceConnectionFactory subtype whose distinct class lets the constructor interceptor
 * tell perf-test factories, created by the bean post processor, apart from application ones.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.lettuce;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

public class CustomLettuceConnectionFactory extends LettuceConnectionFactory {

    public CustomLettuceConnectionFactory(RedisStandaloneConfiguration standaloneConfig, LettuceClientConfiguration clientConfig) {
        super(standaloneConfig, clientConfig);
    }
}
