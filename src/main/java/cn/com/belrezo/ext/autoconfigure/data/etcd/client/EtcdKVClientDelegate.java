/*
 * Defines the blocking string key/value operations, single-key and prefix-based, that
 * JetcdKVClientDelegate and RestEtcdKVClientDelegate implement.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd.client;

import java.util.Map;

/**
 * KV操作client普通操作代理接口
 */
public interface EtcdKVClientDelegate {

    void put(String key, String value);

    String get(String key);

    Map<String, String> getWithPrefix(String prefixDir);

    void delete(String key);

    void deleteWithPrefix(String prefixDir);

}
