/*
 * Turns the asynchronous jetcd KV client into blocking put, get and delete calls, each of which
 * waits at most 5 seconds for its future. String keys and values are converted to ByteSequence.
 * The exact-key and prefix variants share one private get helper and one private delete helper,
 * which differ only in the GetOption or DeleteOption passed. Any interruption, execution failure
 * or timeout is rethrown as EtcdOperationException, and values that are read are decoded as UTF-8.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.client;

import cn.com.belrezo.ext.autoconfigure.etcd.exception.EtcdOperationException;

import com.coreos.jetcd.Client;
import com.coreos.jetcd.KV;
import com.coreos.jetcd.data.ByteSequence;
import com.coreos.jetcd.data.KeyValue;
import com.coreos.jetcd.kv.DeleteResponse;
import com.coreos.jetcd.kv.GetResponse;
import com.coreos.jetcd.kv.PutResponse;
import com.coreos.jetcd.options.DeleteOption;
import com.coreos.jetcd.options.GetOption;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 1. EtcdKVClientDelegate类提供etcd数据读取/写入/删除能力
 * 2. 会对每个请求设置过期时间，避免长时间等待导致阻塞
 * </p>
 *
 */
public class EtcdKVClientDelegate {

    /**
     * 默认超时时间为5s
     */
    private static final int timeout = 5;

    /**
     * 默认超时时间单位为秒
     */
    private static final TimeUnit timeoutUnit = TimeUnit.SECONDS;

    /**
     * Taken once from the Client in the constructor; every call in this class goes through it.
     */
    private final KV kvClient;

    public EtcdKVClientDelegate(Client etcdClient) {
        this.kvClient = etcdClient.getKVClient();
    }

    public void put(String key, String value) {
        CompletableFuture<PutResponse> putResponseCompletableFuture = kvClient.put(
            ByteSequence.fromString(key), ByteSequence.fromString(value));

        try {
            // The PutResponse is discarded, so returning normally only means the future completed
            // without error within the timeout.
            putResponseCompletableFuture.get(timeout, timeoutUnit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new EtcdOperationException(e);
        }
    }

    public String get(String key) {
        List<KeyValue> kvs = get(ByteSequence.fromString(key), GetOption.DEFAULT);
        if (CollectionUtils.isEmpty(kvs)) {
            return null;
        }

        // Only the first entry is read; with GetOption.DEFAULT the request names one exact key, so
        // at most one entry can come back.
        return kvs.get(0).getValue().toStringUtf8();
    }

    /**
     * Keys in the result are full etcd keys, prefix included: with stored keys app/a=1 and
     * app/b=2, prefix app/ gives {app/a=1, app/b=2}. No match returns the immutable empty map;
     * otherwise the result is a new HashMap whose iteration order is unrelated to etcd key order.
     */
    public Map<String/*key*/, String/*value*/> getWithPrefix(String prefix) {
        GetOption option = GetOption.newBuilder().withPrefix(ByteSequence.fromString(prefix)).build();
        List<KeyValue> kvs = get(ByteSequence.fromString(prefix), option);
        if (CollectionUtils.isEmpty(kvs)) {
            return Collections.emptyMap();
        }

        Map<String, String> resultMap = new HashMap<>();
        for (KeyValue kv : kvs) {
            resultMap.put(kv.getKey().toStringUtf8(), kv.getValue().toStringUtf8());
        }

        return resultMap;
    }

    private List<KeyValue> get(ByteSequence key, GetOption option) {
        CompletableFuture<GetResponse> getResponseCompletableFuture = kvClient.get(key, option);

        final GetResponse getResponse;
        try {
            getResponse = getResponseCompletableFuture.get(timeout, timeoutUnit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new EtcdOperationException(e);
        }

        // A null response is mapped to an empty list, so callers only need their isEmpty check.
        if (getResponse == null) {
            return Collections.emptyList();
        }

        return getResponse.getKvs();
    }

    public void delete(String key) {
        delete(ByteSequence.fromString(key), DeleteOption.DEFAULT);
    }

    public void deleteWithPrefix(String prefix) {
        DeleteOption option = DeleteOption.newBuilder().withPrefix(ByteSequence.fromString(prefix)).build();
        delete(ByteSequence.fromString(prefix), option);
    }

    /**
     * The DeleteResponse is ignored, so deleting a key that does not exist completes without any
     * signal.
     */
    private void delete(ByteSequence key, DeleteOption option) {
        CompletableFuture<DeleteResponse> deleteResponseCompletableFuture = kvClient.delete(
            key, option);

        try {
            deleteResponseCompletableFuture.get(timeout, timeoutUnit);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new EtcdOperationException(e);
        }
    }

}
