/*
 * Adapts the asynchronous jetcd KV client to the blocking delegate interface. Keys and values are
 * encoded as UTF-8 byte sequences, the request is issued, and the call waits on the returned
 * future for at most five seconds. Prefix reads and deletes reuse the same private helpers as
 * single-key ones and differ only in the option built with withPrefix. Any interruption, remote
 * failure or timeout surfaces as EtcdOperationException.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd.client;

import cn.com.belrezo.ext.autoconfigure.data.etcd.exception.EtcdOperationException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.DeleteResponse;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.kv.PutResponse;
import io.etcd.jetcd.options.DeleteOption;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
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
 * 类JetcdKVClientDelegate.java的实现描述：KV操作client普通操作代理
 * key和value统一使用StandardCharsets.UTF_8编码
 */
public class JetcdKVClientDelegate implements EtcdKVClientDelegate {
	// 操作KV超时时间
	private static final int timeout = 5;
	/**
	 * Together with timeout, this bounds every blocking wait in this class to five seconds.
	 */
	private static final TimeUnit timeoutUnit = TimeUnit.SECONDS;

	private final KV kvClient;

	public JetcdKVClientDelegate(Client etcdClient) {
		// Only the KV sub-client is kept, and the Client passed in is not closed here.
		this.kvClient = etcdClient.getKVClient();
	}

	@Override
	public void put(String key, String value) {
		CompletableFuture<PutResponse> putResponseCompletableFuture = this.kvClient.put(ByteSequence.from(key, StandardCharsets.UTF_8),
				ByteSequence.from(value, StandardCharsets.UTF_8));
		try {
			// Blocks until the server acknowledges the write, and the response is discarded.
			putResponseCompletableFuture.get(timeout, timeoutUnit);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new EtcdOperationException(e);
		}
		return;
	}

	@Override
	public String get(String key) {
		// Default options match only the exact key, so index 0 is the only possible entry.
		List<KeyValue> kvs = get(ByteSequence.from(key, StandardCharsets.UTF_8), GetOption.DEFAULT);
		if (CollectionUtils.isEmpty(kvs)) {
			return null;
		}
		return kvs.get(0).getValue().toString(StandardCharsets.UTF_8);
	}

	@Override
	public Map<String, String> getWithPrefix(String prefixDir) {
		// The prefix doubles as the start key, and withPrefix makes the range cover every key
		// beginning with it; for example, "/config" also matches "/configX".
		GetOption option = GetOption.newBuilder().withPrefix(ByteSequence.from(prefixDir, StandardCharsets.UTF_8)).build();
		List<KeyValue> kvs = get(ByteSequence.from(prefixDir, StandardCharsets.UTF_8), option);
		if (CollectionUtils.isEmpty(kvs)) {
			// An immutable empty map is returned here, whereas a non-empty result is a mutable
			// HashMap with no defined order.
			return Collections.emptyMap();
		}
		Map<String, String> resultMap = new HashMap<>();
		for (KeyValue kv : kvs) {
			resultMap.put(kv.getKey().toString(StandardCharsets.UTF_8), kv.getValue().toString(StandardCharsets.UTF_8));
		}
		return resultMap;
	}

	private List<KeyValue> get(ByteSequence key, GetOption option) {
		CompletableFuture<GetResponse> getResponseCompletableFuture = this.kvClient.get(key, option);
		GetResponse getResponse;
		try {
			getResponse = getResponseCompletableFuture.get(timeout, timeoutUnit);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new EtcdOperationException(e);
		}
		// A null response is treated as no matching keys rather than as an error.
		if (getResponse == null) {
			return Collections.emptyList();
		} else {
			return getResponse.getKvs();
		}
	}

	@Override
	public void delete(String key) {
		delete(ByteSequence.from(key, StandardCharsets.UTF_8), DeleteOption.DEFAULT);
	}

	@Override
	public void deleteWithPrefix(String prefixDir) {
		// Deletes every key that begins with prefixDir, including prefixDir itself if it exists as
		// a key.
		DeleteOption option = DeleteOption.newBuilder().withPrefix(ByteSequence.from(prefixDir, StandardCharsets.UTF_8)).build();
		delete(ByteSequence.from(prefixDir, StandardCharsets.UTF_8), option);
	}

	private void delete(ByteSequence key, DeleteOption option) {
		CompletableFuture<DeleteResponse> deleteResponseCompletableFuture = this.kvClient.delete(key, option);
		try {
			deleteResponseCompletableFuture.get(timeout, timeoutUnit);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new EtcdOperationException(e);
		}
	}
	
	/**
	 * Manual check against a fixed endpoint that prints all keys under /config and one route key.
	 * The client is not closed before exit.
	 */
	public static void main(String[] args) {
		JetcdKVClientDelegate delegate = new JetcdKVClientDelegate(Client.builder().endpoints("http://203.0.113.10:2379").build());
		System.out.println(delegate.getWithPrefix("/config"));
		
		System.out.println(delegate.get("/config/zuul-server/zuul/routes/millionaire-web222/strip-prefix"));
	}
}
