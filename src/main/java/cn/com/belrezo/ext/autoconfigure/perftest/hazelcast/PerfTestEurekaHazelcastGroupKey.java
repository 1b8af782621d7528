/*
 * Group key that passes sceneId to its parent, returns the prefix "Perf" and sorts with order -20.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.hazelcast;

import cn.com.talrevex.boot.hazelcast.EurekaHazelcastGroupKey;

public class PerfTestEurekaHazelcastGroupKey extends EurekaHazelcastGroupKey {

    public PerfTestEurekaHazelcastGroupKey(String sceneId) {
        super(sceneId);
    }

    @Override
    public String prefix() {
        return "Perf";
    }

    @Override
    public int getOrder() {
        return -20;
    }
}
