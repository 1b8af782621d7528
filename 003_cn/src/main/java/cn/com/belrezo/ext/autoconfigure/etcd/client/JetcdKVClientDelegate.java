/*
 * Adapts the asynchronous jetcd KV API to the blocking EtcdKVClientDelegate contract, encoding
 * every key and value as UTF-8. Each public operation builds a ByteSequence, issues the jetcd
 * call, then blocks on the returned future; any interruption, failure or timeout is rethrown as
 * the unchecked EtcdOperationException. Single-key and prefix reads share one private get helper,
 * and single-key and prefix deletes share one private delete helper; the two forms differ only in
 * the option they pass.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.client;

import cn.com.belrezo.ext.autoconfigure.etcd.exception.EtcdOperationException;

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

public class JetcdKVClientDelegate implements EtcdKVClientDelegate {
	/**
	 * Upper bound, together with timeoutUnit, on how long each operation blocks the calling thread
	 * waiting for etcd: five seconds.
	 */
	private static final int timeout = 5;
	private static final TimeUnit timeoutUnit = TimeUnit.SECONDS;

	private final KV kvClient;

	public JetcdKVClientDelegate(Client etcdClient) {
		// The KV client is taken from the supplied Client, and this class never closes either one,
		// so the caller keeps control of the Client's lifecycle.
		this.kvClient = etcdClient.getKVClient();
	}

	@Override
	public void put(String key, String value) {
		CompletableFuture<PutResponse> putResponseCompletableFuture =
				kvClient
				.put(ByteSequence.from(key, StandardCharsets.UTF_8), ByteSequence.from(value, StandardCharsets.UTF_8));

		try {
			// The response itself is discarded; put returns once etcd acknowledges the write, and
			// throws if that takes longer than the timeout.
			putResponseCompletableFuture.get(timeout, timeoutUnit);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new EtcdOperationException(e);
        }
	}

	@Override
	public String get(String key) {
		List<KeyValue> kvs = get(ByteSequence.from(key, StandardCharsets.UTF_8), GetOption.DEFAULT);
		// A missing key comes back as an empty list and is reported as null rather than as an
		// exception.
		if (CollectionUtils.isEmpty(kvs)) {
			return null;
		}
		// An exact-key range matches at most one key, so the first entry holds the value, which is
		// decoded back from UTF-8.
		return kvs.get(0).getValue().toString(StandardCharsets.UTF_8);
	}

	@Override
	public Map<String, String> getWithPrefix(String prefix) {
		// The prefix serves as the range start, and withPrefix derives the range end from it, so
		// '/config' also matches '/configX' keys and not only '/config/...' keys.
		GetOption option = GetOption.newBuilder().withPrefix(ByteSequence.from(prefix, StandardCharsets.UTF_8)).build();
		List<KeyValue> kvs = get(ByteSequence.from(prefix, StandardCharsets.UTF_8), option);
		if (CollectionUtils.isEmpty(kvs)) {
			// Returns an immutable empty map here but a mutable HashMap otherwise, and the HashMap
			// does not keep etcd's key order.
			return Collections.emptyMap();
		}
        Map<String, String> resultMap = new HashMap<>();

        for (KeyValue kv : kvs) {
            resultMap.put(kv.getKey().toString(StandardCharsets.UTF_8), kv.getValue().toString(StandardCharsets.UTF_8));
        }
        return resultMap;
	}

    private List<KeyValue> get(ByteSequence key, GetOption option) {
		CompletableFuture<GetResponse> getResponseCompletableFuture = kvClient.get(key, option);
		GetResponse getResponse;
		try {
			getResponse = getResponseCompletableFuture.get(timeout, timeoutUnit);
		}
		catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new EtcdOperationException(e);
		}
		// A null response is treated like no match, so this helper returns an empty list instead
		// of null.
		if (getResponse == null) {
			return Collections.emptyList();
		}
		return getResponse.getKvs();
	}

	@Override
	public void delete(String key) {
		delete(ByteSequence.from(key, StandardCharsets.UTF_8), DeleteOption.DEFAULT);
	}

	@Override
	public void deleteWithPrefix(String prefix) {
		DeleteOption option = DeleteOption.newBuilder().withPrefix(ByteSequence.from(prefix, StandardCharsets.UTF_8)).build();
		// Removes every key that starts with the prefix; the response, including the number of
		// keys deleted, is ignored.
		delete(ByteSequence.from(prefix, StandardCharsets.UTF_8), option);
	}

    private void delete(ByteSequence key, DeleteOption option) {
		CompletableFuture<DeleteResponse> deleteResponseCompletableFuture = kvClient.delete(key, option);

		try {
			deleteResponseCompletableFuture.get(timeout, timeoutUnit);
		}
		catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new EtcdOperationException(e);
		}
	}

	public static void main(String[] args) {
		JetcdKVClientDelegate delegate = new JetcdKVClientDelegate(Client.builder().endpoints("http://203.0.113.10:2379").build());
		System.out.println(delegate.getWithPrefix("/config"));
		System.out.println(delegate.get("/config/zuul-server/zuul/routes/millionaire-web222/strip-prefix"));
	}
}
