/*
 * Exercises XMemcacheClient and RedisClient against live servers whose addresses come from
 * environment variables with local defaults. The memcache test covers set and get, caching of a
 * null loaded value so the loader runs once, counters that start at the given delta and add to it,
 * and the server-side time to live left on counter keys. It also covers removal. The Redis test
 * checks that a lock cannot be taken twice until the first holder releases it. Keys carry a random
 * UUID, so repeated runs do not share state.
 */
package cn.com.talrevex;

import cn.com.talrevex.wolf.cache.XMemcacheClient;
import cn.com.talrevex.wolf.redis.RedisClient;
import cn.com.talrevex.wolf.redis.RedisLock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Needs memcached on 127.0.0.1:11211 and Redis on 127.0.0.1:6379 (MEMCACHED_SERVERS, REDIS_HOST and REDIS_PORT override them).
 */
class CacheAndLockTest {

    private static String env(String name, String def) {
        String v = System.getenv(name);
        // An unset or empty variable falls back to def.
        return v == null || v.isEmpty() ? def : v;
    }

    @Test
    void memcacheClientCachesValuesNullsAndCounters() throws Exception {
        XMemcacheClient client = new XMemcacheClient();
        client.setServers(env("MEMCACHED_SERVERS", "127.0.0.1:11211"));
        // Called by hand, as a container would call it after the servers property is set.
        client.afterPropertiesSet();
        try {
            String key = "talrevex-test-" + UUID.randomUUID();
            assertThat(client.set(key + " a", "v1", 10, TimeUnit.SECONDS)).isTrue();
            assertThat((String) client.get(key + "a")).isEqualTo("v1");

            AtomicInteger loads = new AtomicInteger();
            // Two loads of the same key with the fourth argument true: the first runs the loader,
            // which returns null, and the second must find that null cached, so loads ends at 1.
            for (int i = 0; i < 2; i++) {
                Object v = client.getWithCacheLoader(key + "n", 10, TimeUnit.SECONDS, true, () -> {
                    loads.incrementAndGet();
                    return null;
                });
                assertThat(v).isNull();
            }
            assertThat(loads).hasValue(1);

            // incr on a missing key stores the delta, so 2 first and then 2 + 3 = 5, which reads
            // back as a long.
            assertThat(client.incr(key + "c", 2, 10, TimeUnit.SECONDS)).isEqualTo(2);
            assertThat(client.incr(key + "c", 3, 10, TimeUnit.SECONDS)).isEqualTo(5);
            assertThat(client.getLong(key + "c")).isEqualTo(5);
            assertThat(client.incr(key + " s", 4, 10, TimeUnit.SECONDS)).isEqualTo(4);
            assertThat(client.getLong(key + " s")).isEqualTo(4);
            client.incr(key + "i", 1);
            client.decr(key + "d", 1);
            // incr and decr called without an expiry must leave a time to live above 47 hours,
            // that is 169200 seconds.
            assertThat(secondsToLive(key + "i")).isGreaterThan(47 * 3600);
            assertThat(secondsToLive(key + "d")).isGreaterThan(47 * 3600);
            assertThat(client.remove(key + "a")).isTrue();
            assertThat((Object) client.get(key + "a")).isNull();
        } finally {
            client.destroy();
        }
    }

    /** The time left to live of a key, read with memcached's meta get. */
    private static long secondsToLive(String key) throws Exception {
        // Takes the host and port from the first two colon-separated fields of the same variable
        // the client uses.
        String[] server = env("MEMCACHED_SERVERS", "127.0.0.1:11211").split(":");
        try (Socket socket = new Socket(server[0], Integer.parseInt(server[1]))) {
            // A meta get with the t flag asks the server for the seconds left to live; the reply
            // line looks like "HD t172800", so the digits after " t" are parsed.
            socket.getOutputStream().write(("mg " + key + " t\r\n").getBytes(StandardCharsets.US_ASCII));
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            return Long.parseLong(line.substring(line.indexOf(" t") + 2));
        }
    }

    @Test
    void redisLockIsExclusiveUntilReleased() throws Exception {
        JedisPool pool = new JedisPool(env("REDIS_HOST", "127.0.0.1"), Integer.parseInt(env("REDIS_PORT", "6379")));
        try {
            RedisClient client = new RedisClient(pool);
            String key = "talrevex-lock-" + UUID.randomUUID();
            // try-with-resources releases the lock when the block ends.
            try (RedisLock lock = client.getLock(key, 10)) {
                assertThat(lock).isNotNull();
                // While the lock is held, a second getLock on the same key returns null instead of
                // waiting.
                assertThat(client.getLock(key, 10)).isNull();
            }
            // After close, the same key can be locked again.
            RedisLock again = client.getLock(key, 10);
            assertThat(again).isNotNull();
            again.unlock();
        } finally {
            pool.close();
        }
    }
}
