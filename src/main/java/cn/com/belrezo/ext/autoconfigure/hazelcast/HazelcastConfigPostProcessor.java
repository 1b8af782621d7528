package cn.com.belrezo.ext.autoconfigure.hazelcast;

import com.hazelcast.config.Config;

/**
 * hazelcastConfig 的扩展点：在 Config 创建完成、HazelcastInstance 创建之前调用
 */
public interface HazelcastConfigPostProcessor {

    /**
     * Changes made to config here take effect in the instance created afterwards.
     */
    void preProcessor(Config config);
}
