package cn.com.talrevex.boot.hazelcast;

import org.springframework.core.Ordered;

/**
 * 通过eureka发现hazelcast成员时使用的分组key，由 前缀 + key 组成
 */
public abstract class EurekaHazelcastGroupKey implements Ordered {

    private final String key;

    protected EurekaHazelcastGroupKey(String key) {
        this.key = key;
    }

    /**
     * 分组前缀
     */
    public abstract String prefix();

    public String getKey() {
        return key;
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
