/*
 * Implements the same blocking KV contract over etcd's JSON HTTP gateway, sending base64-encoded
 * keys and values in POST bodies through a RestTemplate with five-second connect and read
 * timeouts. The constructor settles the version prefix that later calls use, and every operation
 * then goes through postForObject, which picks a random configured URI for each attempt and
 * retries failures. Prefix reads and deletes compute an exclusive range_end with prefixEndOf, so a
 * single range request covers every key under the prefix.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.client;

import cn.com.talrevex.wolf.utils.SecurityUtils;
import cn.com.belrezo.ext.autoconfigure.etcd.exception.EtcdOperationException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * etcd KV client over the http gateway; the api version prefix
 * (/v3, /v3alpha, /v3beta) is probed in the constructor.
 */
public class RestEtcdKVClientDelegate implements EtcdKVClientDelegate {

	private static final Logger logger = LoggerFactory.getLogger(RestEtcdKVClientDelegate.class);

	private RestTemplate restTemplate;
	private String[] etcdUris;
	/**
	 * Starting value only; the constructor either replaces it with the first version that answers
	 * or throws, so no constructed instance keeps an unprobed value.
	 */
	private String curApiVersion = "/v3alpha";
	private static final String[] API_VERSIONS = {"/v3", "/v3alpha", "/v3beta"};
	/**
	 * Number of retries after the first attempt, so each operation makes up to three requests.
	 */
	private static final int MAX_RETRY_TIMES = 2;

	public RestEtcdKVClientDelegate(String... etcdUris) {
		restTemplate = new RestTemplateBuilder()
				.setConnectTimeout(Duration.ofMillis(5_000))
				.setReadTimeout(Duration.ofMillis(5_000))
				.build();
		this.etcdUris = etcdUris;
		// Checked after the template is built but before probing, so a null or empty array fails
		// with IllegalArgumentException instead of reaching the probe loop.
		if (etcdUris == null || etcdUris.length == 0) {
			throw new IllegalArgumentException("etcdUris must not be empty");
		}

		// Versions form the outer loop, so every URI is tried with '/v3' before any URI is tried
		// with '/v3alpha'; the first 200 reply to a range request with a fixed probe key fixes the
		// version for the instance's lifetime.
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
					// Failures are only logged, and probing moves on to the next URI or version.
					logger.info("", e);
				}
			}
		}

		throw new IllegalStateException("无法探测etcd的http api版本号, etcdUris: " + Arrays.toString(etcdUris));
	}

	@Override
	public void put(String key, String value) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));
		jsonObject.put("value", SecurityUtils.encode2StringByBase64(value.getBytes(Charset.forName("utf-8"))));

		postForObject("/kv/put", jsonObject);
	}

	private JSONObject postForObject(String path, JSONObject jsonBody) {
		// i runs from 0 to MAX_RETRY_TIMES, giving three attempts, and each attempt picks a URI at
		// random, so a retry may hit the same node again.
		for (int i = 0; i <= MAX_RETRY_TIMES; i++) {
			try {
				String uri = etcdUris[RandomUtils.nextInt(0, etcdUris.length)];
				String result = restTemplate.postForObject(uri + curApiVersion + path, jsonBody.toJSONString(), String.class);
				JSONObject resultJson = JSON.parseObject(result);
				// The gateway can reply with a JSON body carrying an 'error' field; that reply
				// becomes an exception here, and the catch below treats it as retryable like any
				// other failure.
				if (resultJson.containsKey("error")) {
					throw new EtcdOperationException("操作etcd时发生错误, 错误响应：" + result);
				}
				return resultJson;
			} catch (Throwable e) {
				// On the final attempt the failure is wrapped and rethrown, so with two retries it
				// is the third failure that reaches the caller.
				if (i < MAX_RETRY_TIMES) {
					logger.warn("操作etcd时发生错误，将自动重试,第{}/{}次重试", i + 1, MAX_RETRY_TIMES, e);
				} else {
					throw new EtcdOperationException("操作etcd重试" + MAX_RETRY_TIMES + "次后仍然失败", e);
				}
			}
		}
		throw new EtcdOperationException("[NOTIFYME]操作etcd时发生错误, 不应该运行到这里");
	}

	@Override
	public String get(String key) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));

		JSONObject resultJson = postForObject("/kv/range", jsonObject);
		// When nothing matches, the kvs array is absent or empty, and null is returned.
		JSONArray arr = resultJson.getJSONArray("kvs");
		if (arr == null || arr.isEmpty()) {
			return null;
		}
		JSONObject obj = arr.getJSONObject(0);
		// A missing value field is read as an empty string, so a key whose value is empty yields
		// an empty string rather than null.
		return new String(SecurityUtils.decodeBase64(StringUtils.defaultString(obj.getString("value"))), Charset.forName("utf-8"));
	}

	@Override
	public Map<String, String> getWithPrefix(String prefix) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(prefix.getBytes(Charset.forName("utf-8"))));
		// With range_end set, the request covers [prefix, range_end), which is every key that
		// begins with the prefix.
		jsonObject.put("range_end", SecurityUtils.encode2StringByBase64(prefixEndOf(prefix.getBytes(Charset.forName("utf-8")))));

		JSONObject resultJson = postForObject("/kv/range", jsonObject);
		JSONArray arr = resultJson.getJSONArray("kvs");
		// LinkedHashMap keeps the entries in the order the gateway returned them, and the no-match
		// case also returns a fresh mutable map.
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
		// Without range_end, deleterange removes only the exact key; if the key does not exist,
		// etcd simply deletes nothing.
		postForObject("/kv/deleterange", jsonObject);
	}

	@Override
	public void deleteWithPrefix(String prefix) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", SecurityUtils.encode2StringByBase64(prefix.getBytes(Charset.forName("utf-8"))));
		jsonObject.put("range_end", SecurityUtils.encode2StringByBase64(prefixEndOf(prefix.getBytes(Charset.forName("utf-8")))));
		postForObject("/kv/deleterange", jsonObject);
	}

	/**
	 * Computes the smallest key that is greater than every key with this prefix: scanning from the
	 * last byte, it increments the first byte it can and drops everything after that byte. For
	 * '/config1/' the trailing '/' becomes '0', giving '/config10'. An empty prefix skips the loop
	 * and returns a single zero byte, which etcd reads as all keys from the start key onward.
	 */
	private final byte[] prefixEndOf(final byte[] prefix) {
		// Cloned so that the increment does not modify the caller's array.
		byte[] endKey = prefix.clone();

		for (int i = endKey.length - 1; i >= 0; i--) {
			if (endKey[i] < 0xff) {
				endKey[i] = (byte)(endKey[i] + 1);
				return Arrays.copyOf(endKey, i + 1);
			}
		}

		return new byte[] { 0 };
	}

	public static void main(String[] args) {
		RestEtcdKVClientDelegate delegate = new RestEtcdKVClientDelegate("http://203.0.113.10:2379");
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
