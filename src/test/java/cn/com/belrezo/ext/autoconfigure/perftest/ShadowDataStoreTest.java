/*
 * Checks that perf-test-marked threads send Redis writes from RedisClient and from Spring Data
 * Redis on Jedis to database 2, and that MongoTemplate switches to the "perf__"-prefixed database.
 * Each test writes an empty autoconfig/perftest.properties into its own temp directory and runs a
 * context whose class loader covers it. The Mongo tests use an in-memory MongoServer bound to a
 * free port. The Redis tests need a server on localhost's default port. The mark is always removed
 * in a finally block, because it stays on the thread otherwise.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.initserver.BeanPostProcessorOfSpecified;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.wolf.redis.RedisClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Perf-test calls of the RedisClient, of Spring Data Redis on Jedis and of Spring Data MongoDB go
 * to the shadow Redis database and the "perf__" MongoDB database.
 */
class ShadowDataStoreTest {

    /**
     * A new directory per test method, so each test writes the file again.
     */
    @TempDir
    Path resources;

    @Test
    void perfTestCallsWriteToTheShadowRedisDatabaseAndMongoDatabase() throws Exception {
        Files.createDirectories(resources.resolve("autoconfig"));
        Files.write(resources.resolve("autoconfig/perftest.properties"), new byte[0]);
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // JedisPool() connects to localhost:6379. The shadow connection works on database 2 and
        // clears both keys first, so the final mget proves this run's writes.
        try (JedisPool pool = new JedisPool(); Jedis shadow = pool.getResource()) {
            shadow.select(2);
            shadow.del("perf:client", "perf:template");
            new ApplicationContextRunner().withClassLoader(new URLClassLoader(new URL[]{resources.toUri().toURL()}, getClass().getClassLoader()))
                    .withConfiguration(AutoConfigurations.of(MongoAutoConfiguration.class, MongoDataAutoConfiguration.class, PerfTestAutoConfiguration.class))
                    .withPropertyValues("spring.data.mongodb.uri=mongodb://127.0.0.1:" + mongo.bind().getPort() + "/shop")
                    .withBean(RedisClient.class, () -> new RedisClient(pool))
                    .withBean(JedisConnectionFactory.class,
                            () -> new JedisConnectionFactory(new RedisStandaloneConfiguration(), JedisClientConfiguration.defaultConfiguration()))
                    .run(context -> {
                        MongoTemplate mongoTemplate = context.getBean(MongoTemplate.class);
                        // Unmarked, the template uses the database from the URI.
                        assertThat(mongoTemplate.getDb().getName()).isEqualTo("shop");
                        InternalPerfTestContext.markAsPerfTest("scene1", false);
                        // The connection is borrowed while the thread is marked.
                        try (Jedis jedis = context.getBean(RedisClient.class).getResource()) {
                            jedis.set("perf:client", "1");
                            // Default standalone configuration, so the template talks to the same
                            // localhost server as the pool.
                            new StringRedisTemplate(context.getBean(JedisConnectionFactory.class)).opsForValue().set("perf:template", "1");
                            // The same template instance now reports the shadow name, so the
                            // switch follows the thread's mark, not the bean.
                            assertThat(mongoTemplate.getDb().getName()).isEqualTo("perf__shop");
                        } finally {
                            InternalPerfTestContext.markAsNormal();
                        }
                    });
            // Read after the context has closed: both writes sit in database 2 of the server.
            assertThat(shadow.mget("perf:client", "perf:template")).containsExactly("1", "1");
        } finally {
            mongo.shutdownNow();
        }
    }

    @Test
    void aMongoDatabaseGivenByHostAndPortGoesToItsShadow() throws Exception {
        Files.createDirectories(resources.resolve("autoconfig"));
        Files.write(resources.resolve("autoconfig/perftest.properties"), new byte[0]);
        MongoServer mongo = new MongoServer(new MemoryBackend());
        try {
            // Gives the database through host, port and database properties instead of a URI, and
            // adds BeanPostProcessorOfSpecified to the context.
            new ApplicationContextRunner().withClassLoader(new URLClassLoader(new URL[]{resources.toUri().toURL()}, getClass().getClassLoader()))
                    .withConfiguration(AutoConfigurations.of(MongoAutoConfiguration.class, MongoDataAutoConfiguration.class, PerfTestAutoConfiguration.class))
                    .withBean(BeanPostProcessorOfSpecified.class)
                    .withPropertyValues("spring.data.mongodb.host=127.0.0.1", "spring.data.mongodb.port=" + mongo.bind().getPort(),
                            "spring.data.mongodb.database=shop")
                    .run(context -> {
                        InternalPerfTestContext.markAsPerfTest("scene1", false);
                        try {
                            assertThat(context.getBean(MongoTemplate.class).getDb().getName()).isEqualTo("perf__shop");
                        } finally {
                            InternalPerfTestContext.markAsNormal();
                        }
                    });
        } finally {
            mongo.shutdownNow();
        }
    }

    @Test
    void perfTestCallsGiveTheirShadowConnectionBackToThePool() throws Exception {
        Files.createDirectories(resources.resolve("autoconfig"));
        Files.write(resources.resolve("autoconfig/perftest.properties"), new byte[0]);
        new ApplicationContextRunner().withClassLoader(new URLClassLoader(new URL[]{resources.toUri().toURL()}, getClass().getClassLoader()))
                .withConfiguration(AutoConfigurations.of(PerfTestAutoConfiguration.class))
                .withBean(JedisConnectionFactory.class,
                        () -> new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1"), JedisClientConfiguration.builder().usePooling().build()))
                .run(context -> {
                    StringRedisTemplate template = new StringRedisTemplate(context.getBean(JedisConnectionFactory.class));
                    // The 20 marked writes borrow more connections than the pool holds. If shadow
                    // connections were not returned, a borrow would block, and the preemptive
                    // timeout would turn that into a failure.
                    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                        InternalPerfTestContext.markAsPerfTest("scene1", false);
                        try {
                            for (int i = 0; i < 20; i++) {
                                template.opsForValue().set("perf:pooled", String.valueOf(i));
                            }
                            // a pipeline answers its writes and reads
                            assertThat(template.executePipelined((RedisCallback<Object>) connection -> {
                                connection.set("perf:piped".getBytes(), "1".getBytes());
                                connection.get("perf:piped".getBytes());
                                return null;
                            })).containsExactly(true, "1");
                        } finally {
                            InternalPerfTestContext.markAsNormal();
                        }
                    });
                });
    }
}
