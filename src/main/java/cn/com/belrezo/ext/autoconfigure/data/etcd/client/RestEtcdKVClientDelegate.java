/*
 * Implements the key/value delegate over etcd's JSON HTTP gateway, using a RestTemplate with
 * five-second connect and read timeouts. The constructor first probes which API path prefix the
 * servers answer, and every later call prepends the chosen prefix. Each operation base64-encodes
 * UTF-8 keys and values into a JSON body and sends it through postForObject, which picks a random
 * server for each attempt and retries failures. Range responses are decoded from base64 back to
 * strings, and prefix operations get an exclusive range end from prefixEndOf.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd.client;

import cn.com.talrevex.wolf.utils.SecurityUtils;
import cn.com.belrezo.ext.autoconfigure.data.etcd.exception.EtcdOperationException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * KV操作client普通操作代理
 */
public class RestEtcdKVClientDelegate implements EtcdKVClientDelegate {

	private static final Logger				logger			= LoggerFactory.getLogger(RestEtcdKVClientDelegate.class);
	private RestTemplate					restTemplate;
	private List<String>					etcdUris;

	/**
	 * The constructor replaces this with the probed version or throws, so no live instance uses
	 * this initial value.
	 */
	private String							curApiVersion	= "/v3alpha";

	private static final String[]			API_VERSIONS	= new String[] { "/v3", "/v3alpha", "/v3beta" };
	/**
	 * Counts retries after the first attempt, so postForObject makes at most three requests.
	 */
	private static final int				MAX_RETRY_TIMES	= 2;

	public RestEtcdKVClientDelegate(List<String> etcdUris) {
		this.restTemplate = new RestTemplateBuilder().setConnectTimeout(Duration.ofMillis(5_000)).setReadTimeout(Duration.ofMillis(5_000)).build();

		// 自动寻找api版本
		this.etcdUris = etcdUris;
		// Rejecting an empty list here means the random pick in postForObject always has a URI to
		// choose from.
		if (etcdUris == null || etcdUris.isEmpty()) {
			throw new IllegalArgumentException("etcdUris must not be empty");
		}

		// Versions form the outer loop, so the first version that any server answers with HTTP 200
		// wins, before later versions are tried.
		for (String apiVersion : API_VERSIONS) {
			for (String etcdUri : etcdUris) {
				try {
					ResponseEntity<String> resp = restTemplate.postForEntity(etcdUri + apiVersion + "/kv/range", "{\"key\": \"Zm9v\"}", String.class);
					if (resp.getStatusCodeValue() != 200) {
						continue;
					}
					curApiVersion = apiVersion;
					return;
				} catch (Throwable e) {
					// Connection errors and RestTemplate's exceptions for error statuses are
					// logged, and the next server or version is tried.
					logger.info("", e);
				}
			}
		}
		
		throw new IllegalStateException("无法探测etcd的http api版本号, etcdUris: " + JSON.toJSONString(etcdUris));
	}

	@Override
	public void put(String key, String value) {
		JSONObject jsonObject = new JSONObject();
		// The gateway expects keys and values as base64. Encoding uses UTF-8, matching the
		// decoding below.
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));
		jsonObject.put("value", SecurityUtils.encode2StringByBase64(value.getBytes(Charset.forName("utf-8"))));
		postForObject("/kv/put", jsonObject);
	}

	private JSONObject postForObject(String path, JSONObject jsonBody) {
		for (int i = 0; i <= MAX_RETRY_TIMES; i++) {
			try {
				// A server is chosen at random on each attempt, so a retry may reach a different
				// node.
				String uri = etcdUris.get(RandomUtils.nextInt(0, etcdUris.size()));
				String result = restTemplate.postForObject(uri + curApiVersion + path, jsonBody.toString(), String.class);
				JSONObject resultJson = JSON.parseObject(result);
				// Throwing here sends a gateway error body into the catch below, so it is retried
				// like a transport failure.
				if (resultJson.containsKey("error")) {
					throw new EtcdOperationException("操作etcd时发生错误, 错误响应：" + result);
				}
				return resultJson;
			} catch (Throwable e) {
				// Attempts 0 and 1 log and retry; a failure on attempt 2 is wrapped and thrown.
				if (i < MAX_RETRY_TIMES) {
					logger.warn("操作etcd时发生错误，将自动重试,第{}/{}次重试", (i + 1), MAX_RETRY_TIMES, e);
					continue;
				}
				throw new EtcdOperationException("操作etcd重试2次后仍然失败", e);
			}
		}
		throw new EtcdOperationException("[NOTIFYME]操作etcd时发生错误, 不应该运行到这里");
	}

	@Override
	public String get(String key) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));
		JSONObject resultJson = postForObject("/kv/range", jsonObject);
		JSONArray arr = resultJson.getJSONArray("kvs");
		// A missing kvs array means the key does not exist, reported as null just as the jetcd
		// delegate does.
		if (arr == null || arr.isEmpty()) {
			return null;
		}
		JSONObject obj = arr.getJSONObject(0);
		// A missing value field is replaced by an empty string before decoding.
		return new String(SecurityUtils.decodeBase64(StringUtils.defaultString(obj.getString("value"))), Charset.forName("utf-8"));
	}

	@Override
	public Map<String, String> getWithPrefix(String prefixDir) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(prefixDir.getBytes(Charset.forName("utf-8"))));
		// With range_end the request covers [prefix, prefixEndOf(prefix)), which is every key
		// starting with the prefix.
		jsonObject.put("range_end", SecurityUtils.encode2StringByBase64(prefixEndOf(prefixDir.getBytes(Charset.forName("utf-8")))));
		JSONObject resultJson = postForObject("/kv/range", jsonObject);
		JSONArray arr = resultJson.getJSONArray("kvs");
		// LinkedHashMap keeps the order of the gateway's kvs array, and an empty result is still a
		// new mutable map.
		Map<String, String> map = new LinkedHashMap<>();
		if (arr == null || arr.isEmpty()) {
			return map;
		}

		for (int i = 0; i < arr.size(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			String key = new String(SecurityUtils.decodeBase64(obj.getString("key")), Charset.forName("utf-8"));
			String value = new String(SecurityUtils.decodeBase64(StringUtils.defaultString(obj.getString("value"))), Charset.forName("utf-8"));
			map.put(key, value);
		}
		return map;
	}

	@Override
	public void delete(String key) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));
		// Without range_end, only this exact key is deleted.
		postForObject("/kv/deleterange", jsonObject);
	}

	@Override
	public void deleteWithPrefix(String prefixDir) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(prefixDir.getBytes(Charset.forName("utf-8"))));
		jsonObject.put("range_end", SecurityUtils.encode2StringByBase64(prefixEndOf(prefixDir.getBytes(Charset.forName("utf-8")))));

		postForObject("/kv/deleterange", jsonObject);
	}

	/**
	 * For "/config1/", the trailing '/' (0x2F) becomes '0' (0x30), which gives "/config10", the
	 * first key after everything that begins with "/config1/"; the result keeps the bytes up to
	 * the incremented one.
	 */
	private final byte[] prefixEndOf(byte[] prefix) {
		final byte[] endKey = prefix.clone();

		// Increment the last byte of the prefix to build the range end.
		for (int i = endKey.length - 1; i >= 0; i--) {
			if (endKey[i] < 255) {
				endKey[i]++;
				return Arrays.copyOf(endKey, i + 1);
			}
		}

		// Empty prefix: the range end is just [0].
		return new byte[] { 0 };
	}

	/**
	 * Manual check that writes three keys, reads one back and then the whole prefix, deletes one
	 * key and the remaining prefix, and prints what is left.
	 */
	public static void main(String[] args) {
		RestEtcdKVClientDelegate delegate = new RestEtcdKVClientDelegate(Lists.newArrayList("http://203.0.113.10:2379"));
		delegate.put("/config1/zuul-server/a", "fuckit");
		delegate.put("/config1/zuul-server/b", "fuckit");
		delegate.put("/config1/zuul-server/c", "fuckit");
		String value = delegate.get("/config1/zuul-server/a");
		System.out.println(value);
		Map<String, String> map = delegate.getWithPrefix("/config1/");
		System.out.println(map);

		delegate.delete("/config1/zuul-server/b");
		delegate.deleteWithPrefix("/config1/zuul-server/");
		map = delegate.getWithPrefix("/config1");
		System.out.println(map);
	}
}
