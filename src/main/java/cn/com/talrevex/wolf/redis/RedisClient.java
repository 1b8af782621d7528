/*
 * Lends Jedis connections from a pool and builds a non-blocking distributed lock. SET with NX and
 * EX claims the key under a random token. The returned lock deletes the key through a Lua script,
 * but only while the key still holds that token.
 */
package cn.com.talrevex.wolf.redis;

import java.util.Collections;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.params.SetParams;

/**
 * 基于 JedisPool 的redis客户端：取连接（用完须close归还），以及分布式锁
 */
public class RedisClient {

    /** 只有持有者（value相同）才能删除锁 */
    private static final String UNLOCK_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    private final JedisPool jedisPool;

    public RedisClient(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    /**
     * 从连接池获取一个连接，用完后须close归还
     */
    public Jedis getResource() {
        return jedisPool.getResource();
    }

    /**
     * 尝试获取分布式锁（不等待），成功返回锁，已被他人持有时返回null；锁在 expireSeconds 秒后自动过期。
     * 用法：try (RedisLock lock = redisClient.getLock(key, 10)) { if (lock != null) {...} }
     */
    public RedisLock getLock(String key, int expireSeconds) {
        // A fresh token for each attempt lets unlock tell this holder's lock apart from a lock
        // taken by someone else after expiry.
        String token = UUID.randomUUID().toString();
        try (Jedis jedis = getResource()) {
            String ok = jedis.set(key, token, SetParams.setParams().nx().ex(expireSeconds));
            // SET with NX returns "OK" only when the key was absent; any other reply means the
            // lock is held elsewhere.
            if (!"OK".equals(ok)) {
                return null;
            }
        }
        return new RedisLock() {
            @Override
            public void unlock() {
                // Unlock borrows its own connection, because the connection used to acquire the
                // lock was already returned to the pool.
                try (Jedis jedis = getResource()) {
                    jedis.eval(UNLOCK_SCRIPT, Collections.singletonList(key), Collections.singletonList(token));
                }
            }

            @Override
            public void close() {
                // close delegates to unlock so that try-with-resources releases the lock. The
                // language skips close for a null resource.
                unlock();
            }
        };
    }
}
