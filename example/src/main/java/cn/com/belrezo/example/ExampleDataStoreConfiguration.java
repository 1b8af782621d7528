/*
 * Builds data-store client beans from properties with local defaults. A JedisPool on
 * example.redis.host and example.redis.port (localhost:6379 by default) backs the RedisClient. A
 * separately pooled JedisConnectionFactory points at the same host and port, so both reach one
 * Redis through different pools. The Jest client reads spring.elasticsearch.rest.uris, which has
 * no default, so startup fails when that property is missing. The HbaseTemplate takes its
 * ZooKeeper quorum from talrevex.hbase.zk-quorum and its table factory from the bean below.
 */
package cn.com.belrezo.example;

import cn.com.talrevex.wolf.redis.RedisClient;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.config.HttpClientConfig;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.HTableFactory;
import org.apache.hadoop.hbase.client.HTableInterfaceFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.data.hadoop.hbase.HbaseTemplate;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisPool;

/**
 * The host's data-store clients beside the Lettuce factory: a Jedis pool with the RedisClient on
 * it and a pooled Jedis connection factory on the same Redis, a Jest client, and an HBase template
 * whose tables come from a table factory bean. MongoDB and the Elasticsearch template are Spring
 * Boot's, from the properties.
 */
@org.springframework.context.annotation.Configuration
public class ExampleDataStoreConfiguration {

    @Bean
    public JedisPool exampleJedisPool(@Value("${example.redis.host:localhost}") String host, @Value("${example.redis.port:6379}") int port) {
        return new JedisPool(host, port);
    }

    /**
     * The parameter name matches the pool bean's name, so the RedisClient wraps exactly that pool.
     */
    @Bean
    public RedisClient redisClient(JedisPool exampleJedisPool) {
        return new RedisClient(exampleJedisPool);
    }

    @Bean
    public JedisConnectionFactory exampleJedisConnectionFactory(@Value("${example.redis.host:localhost}") String host,
                                                                @Value("${example.redis.port:6379}") int port) {
        // Reads the same two properties as the pool above; usePooling makes the factory keep its
        // own connection pool.
        return new JedisConnectionFactory(new RedisStandaloneConfiguration(host, port), JedisClientConfiguration.builder().usePooling().build());
    }

    @Bean
    public JestClient exampleJestClient(@Value("${spring.elasticsearch.rest.uris}") String url) {
        JestClientFactory factory = new JestClientFactory();
        // Only the server URL is set; every other HTTP client setting keeps Jest's default.
        factory.setHttpClientConfig(new HttpClientConfig.Builder(url).build());
        return factory.getObject();
    }

    @Bean
    public HTableFactory exampleHTableFactory() {
        return new HTableFactory();
    }

    /**
     * The table-factory parameter is typed as the interface and is filled by the HTableFactory
     * bean above.
     */
    @Bean
    public HbaseTemplate exampleHbaseTemplate(@Value("${talrevex.hbase.zk-quorum:127.0.0.1:2183}") String quorum, HTableInterfaceFactory exampleHTableFactory) {
        Configuration configuration = HBaseConfiguration.create();
        // HBaseConfiguration.create loads the HBase configuration files from the classpath.
        // Setting the quorum afterwards overrides any quorum those files hold.
        configuration.set(HConstants.ZOOKEEPER_QUORUM, quorum);
        HbaseTemplate template = new HbaseTemplate(configuration);
        template.setTableFactory(exampleHTableFactory);
        return template;
    }
}
