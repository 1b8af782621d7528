package cn.com.belrezo.example;

/**
 * Host Dubbo service: the example exports it and calls it through the ZooKeeper registry.
 */
public interface DubboDemoService {

    String hello(String name);
}
