/*
 * Creates a Lettuce connection factory on example.redis.host and example.redis.port
 * (localhost:6379 by default) and a StringRedisTemplate on it. The template's parameter is typed
 * as RedisConnectionFactory, which the Jedis connection factory bean also matches. Its name is the
 * Lettuce bean's name, so Spring resolves the two candidates to the Lettuce one.
 */
package cn.com.belrezo.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * The host's Redis template (the library leaves Spring Boot's Redis auto-configuration off).
 */
@Configuration
public class ExampleRedisConfiguration {

    @Bean
    public LettuceConnectionFactory exampleRedisConnectionFactory(@Value("${example.redis.host:localhost}") String host,
                                                                  @Value("${example.redis.port:6379}") int port) {
        return new LettuceConnectionFactory(new RedisStandaloneConfiguration(host, port));
    }

    @Bean
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory exampleRedisConnectionFactory) {
        return new StringRedisTemplate(exampleRedisConnectionFactory);
    }
}
