/*
 * Implements etcd key/value access over etcd's HTTP JSON gateway, where every key, range end and
 * value travels Base64-encoded inside a JSON body. The constructor probes the given endpoints to
 * find which API path prefix answers and stores it in curApiVersion. Each public operation builds
 * its request body and goes through postForObject, which picks a random endpoint per attempt and
 * retries failures. Prefix operations turn a prefix into an etcd key range through prefixEndOf.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.client;

import cn.com.talrevex.wolf.utils.SecurityUtils;
import cn.com.belrezo.ext.autoconfigure.etcd.exception.EtcdOperationException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Http协议访问etcd的客户端, 支持v3alpha和v3beta的etcd api
 */
public class RestEtcdKVClientDelegate implements EtcdKVClientDelegate {
    private static final Logger logger = LoggerFactory.getLogger(RestEtcdKVClientDelegate.class);
    private RestTemplate restTemplate;
    private String[] etcdUris;
    /**
     * Default prefix until the constructor's probe replaces it; every later request path is built
     * from it.
     */
    private String curApiVersion = "/v3alpha";
    private static final String[] API_VERSIONS = new String[]{"/v3alpha", "/v3beta"};
    /**
     * Number of retries after the first attempt, so postForObject makes up to three attempts.
     */
    private static final int MAX_RETRY_TIMES = 2;

    public RestEtcdKVClientDelegate(String... etcdUris) {
        // Both timeouts are 5000 ms, so a dead endpoint delays the probe and each attempt by at
        // most about that long per phase.
        restTemplate = new RestTemplateBuilder()
                .setConnectTimeout(5000)
                .setReadTimeout(5000)
                .build();
        this.etcdUris = etcdUris;
        if (etcdUris == null || etcdUris.length == 0) {
            throw new IllegalArgumentException("etcdUris must not be empty");
        }
        // A fixed range request body used only to test whether a version path answers; its result
        // is not read.
        String req = "{\"key\": \"Zm9v\"}";
        // Versions are the outer loop, so v3alpha is tried on every endpoint before v3beta is
        // tried at all; the first 200 response wins.
        for (String apiVersion : API_VERSIONS) {
            for (String etcdUri : etcdUris) {
                try {
                    ResponseEntity<String> resp = restTemplate.postForEntity(etcdUri + apiVersion + "/kv/range", req, String.class);
                    if (resp.getStatusCodeValue() != 200) {
                        continue;
                    }
                    curApiVersion = apiVersion;
                    return;
                } catch (Throwable e) {
                    logger.info("", e);
                }
            }
        }
        // Reached only if no version answered on any endpoint.
        throw new IllegalStateException("无法探测etcd的http api版本号");
    }

    @Override
    public void put(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));
        jsonObject.put("value", SecurityUtils.encode2StringByBase64(value.getBytes(Charset.forName("utf-8"))));
        postForObject("/kv/put", jsonObject);
    }

    private JSONObject postForObject(String path, JSONObject jsonBody) {
        for (int i = 0; i <= MAX_RETRY_TIMES; i++) {
            try {
                // Choosing a random endpoint on each attempt lets a retry land on a different node
                // when several are configured.
                String uri = etcdUris[RandomUtils.nextInt(0, etcdUris.length)];
                String result = restTemplate.postForObject(uri + curApiVersion + path, jsonBody.toString(), String.class);
                JSONObject resultJson = JSON.parseObject(result);
                // The gateway can report an etcd error inside a normal response body; throwing
                // here makes that count as a failed attempt so it is retried like a transport
                // error.
                if (resultJson.containsKey("error")) {
                    throw new EtcdOperationException("操作etcd时发生错误, 错误响应：" + result);
                }
                return resultJson;
            } catch (Throwable e) {
                // Attempts 0 and 1 log and retry; attempt 2 wraps the last error, so a caller sees
                // one exception after three failures.
                if (i < MAX_RETRY_TIMES) {
                    logger.warn("操作etcd时发生错误，将自动重试,第{}/{}次重试", (i + 1), MAX_RETRY_TIMES, e);
                } else {
                    throw new EtcdOperationException("操作etcd重试" + MAX_RETRY_TIMES + "次后仍然失败", e);
                }
            }
        }
        // The loop either returns or throws on its last pass, so this line is not reached in
        // practice.
        throw new EtcdOperationException("[NOTIFYME]操作etcd时发生错误, 不应该运行到这里");
    }

    @Override
    public String get(String key) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));
        // A range request without range_end matches only this exact key.
        JSONObject resultJson = postForObject("/kv/range", jsonObject);
        JSONArray arr = resultJson.getJSONArray("kvs");
        // Returns the first matching value, or null when the response has no kvs, meaning the key
        // is absent.
        if (arr != null && !arr.isEmpty()) {
            JSONObject obj = arr.getJSONObject(0);
            return new String(SecurityUtils.decodeBase64(obj.getString("value")), Charset.forName("utf-8"));
        }
        return null;
    }

    @Override
    public Map<String, String> getWithPrefix(String prefix) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(prefix.getBytes(Charset.forName("utf-8"))));
        // range_end is exclusive, so key..range_end covers every key that starts with the prefix;
        // for "/config1/" the last byte '/' becomes '0', giving the range "/config1/" up to
        // "/config10".
        jsonObject.put("range_end", SecurityUtils.encode2StringByBase64(prefixEndOf(prefix.getBytes(Charset.forName("utf-8")))));
        JSONObject resultJson = postForObject("/kv/range", jsonObject);
        JSONArray arr = resultJson.getJSONArray("kvs");
        // LinkedHashMap keeps the order in which etcd returned the keys.
        Map<String, String> map = new LinkedHashMap<>();
        if (arr != null && !arr.isEmpty()) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String key = new String(SecurityUtils.decodeBase64(obj.getString("key")), Charset.forName("utf-8"));
                String value = new String(SecurityUtils.decodeBase64(obj.getString("value")), Charset.forName("utf-8"));
                map.put(key, value);
            }
        }
        return map;
    }

    @Override
    public void delete(String key) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", SecurityUtils.encode2StringByBase64(key.getBytes(Charset.forName("utf-8"))));
        // Without range_end this deletes only the exact key; the response body is ignored.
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
     * Builds the exclusive end key for a prefix range by incrementing the last byte of a copy and
     * dropping any bytes after it, leaving the caller's array unchanged.
     */
    private final byte[] prefixEndOf(final byte[] prefix) {
        byte[] endKey = prefix.clone();
        for (int i = endKey.length - 1; i >= 0; i--) {
            if (endKey[i] < 255) {
                endKey[i]++;
                return Arrays.copyOf(endKey, i + 1);
            }
        }
        return new byte[]{0x00};
    }

    /**
     * Manual smoke run against one endpoint: writes three keys, reads one back, lists by prefix,
     * deletes one key and then the prefix, and lists again.
     */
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
