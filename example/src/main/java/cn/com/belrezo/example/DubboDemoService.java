package cn.com.belrezo.example;

import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;

/**
 * Host Dubbo service: the example exports it and calls it through the ZooKeeper registry.
 */
@AdvancedFeignClient
public interface DubboDemoService {

    /**
     * Implemented by both the "demo" and "plain" groups; a caller picks one by group.
     */
    String hello(String name);
}
