/*
 * Lock handle that, being AutoCloseable, fits try-with-resources; unlock releases it explicitly.
 */
package cn.com.talrevex.wolf.redis;

public interface RedisLock extends AutoCloseable {
    /**
     * 手动释放锁(不推荐，请使用自动释放的接口)
     */
    void unlock();
}
