/*
 * Records in etcd which applications, database URLs and Redis URLs a performance-test scene has
 * touched, each as a key under /perftest/{sceneId}/ holding the value default. A 30-second local
 * cache skips etcd for keys already seen. A second cache of per-key AtomicBoolean flags lets one
 * thread at a time read and write a given key. On startup, init publishes the instance through
 * PerfTestFootMarkerHolder; removeMark and getMarks act on a whole scene's prefix.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.core;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 存储压测足迹
 *
 */
public class PerfTestFootMarker {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerfTestFootMarker.class);

    /**
     * 前缀
     */
    private static final String PERF_TEST_PREFIX = "/perftest/{sceneId}/";
    /**
     * 压测机器依赖的 应用集合 KEY
     */
    private static final String PERF_TEST_APPS_FOOT_KEY = "/perftest/{sceneId}/apps/{appName}";
    /**
     * 压测机器依赖的 应用数据库 KEY
     */
    private static final String PERF_TEST_DB_FOOT_KEY = "/perftest/{sceneId}/dbUrl/{url}";
    /**
     * 压测机器依赖的 应用Redis KEY
     */
    private static final String PERF_TEST_REDIS_FOOT_KEY = "/perftest/{sceneId}/redisUrl/{url}";
    /**
     * 场景id占位符
     */
    private static final String SCENE_ID_PLACEHOLDER = "{sceneId}";
    /**
     * 应用占位符
     */
    private static final String APP_NAME_PLACEHOLDER = "{appName}";
    /**
     * url占位符
     */
    private static final String URL_PLACEHOLDER = "{url}";

    private static final String PERF_TEST_FOOT_VALUE = "default";


    /**
     * 当前应用名
     */
    @Value("${spring.application.name}")
    private String currentAppName;


    /**
     * etcd客户端
     */
    private final EtcdKVClientDelegate etcdKVClientDelegate;

    /**
     * key的正在存储的线程锁
     */
    private final LoadingCache<String, AtomicBoolean> puttingFlagCache = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .initialCapacity(5)
            .maximumSize(100)
            .build(key -> new AtomicBoolean(false));

    /**
     * 压测足迹缓存
     */
    private final Cache<String, String> perfTestFootMarkerCache = Caffeine.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .initialCapacity(5)
            .maximumSize(100)
            .build();

    /**
     * Runs once the bean is built, making this instance reachable through
     * PerfTestFootMarkerHolder's static getter.
     */
    @PostConstruct
    public void init() {
        PerfTestFootMarkerHolder._setPerfTestFootMarker(this);
    }

    private AtomicBoolean getPuttingFlag(String key) {
        return puttingFlagCache.get(key);
    }

    private String getCache(String key) {
        String value = null;
        try {
            // On a local miss the value is loaded from etcd. A failed read is logged and returns
            // null, which mark treats as absent, so a put is still attempted.
            value = perfTestFootMarkerCache.get(key, k -> etcdKVClientDelegate.get(k));
        } catch (Exception e) {
            LOGGER.error("获取压测足迹异常，key={}", key, e);
        }
        return value;
    }

    private void putCache(String key, String value) {
        try {
            // The local cache is filled only after the etcd put returns without error, so it never
            // holds a key that etcd did not accept.
            etcdKVClientDelegate.put(key, value);
            perfTestFootMarkerCache.put(key, value);
        } catch (Exception e) {
            LOGGER.error("存储压测足迹异常，key={}", key, e);
        }
    }

    public PerfTestFootMarker(EtcdKVClientDelegate etcdKVClientDelegate) {
        this.etcdKVClientDelegate = etcdKVClientDelegate;
    }

    private void mark(String halfKey) {
        String sceneId = PerfTestUtils.getSceneId();
        if (sceneId == null) {
            return;
        }
        // Example: scene s1 and an app named order give the key /perftest/s1/apps/order.
        final String key = halfKey.replace(SCENE_ID_PLACEHOLDER, sceneId);
        // A non-blank cached value means the key was written or seen within the last 30 seconds,
        // so etcd is not touched.
        String value = perfTestFootMarkerCache.getIfPresent(key);
        if (StringUtils.isNotBlank(value)) {
            return;
        }
        // 先获取包含key的线程锁，后去etcd里获取key的值，如果确认尚未包含key才存到etcd里，防止重复put
        final AtomicBoolean putting = getPuttingFlag(key);
        if (putting == null) {
            LOGGER.warn("getPuttingFlag error, key={}", key);
            return;
        }
        // Only the thread that flips the flag from false to true checks etcd and writes.
        // Concurrent callers for the same key return at once without waiting, and finally resets
        // the flag even if the check throws.
        if (putting.compareAndSet(false, true)) {
            try {
                value = getCache(key);
                if (StringUtils.isBlank(value)) {
                    value = PERF_TEST_FOOT_VALUE;
                    putCache(key, value);
                }
            } finally {
                putting.set(false);
            }
        }
    }

    /**
     * 标记应用
     */
    public void markApp() {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }
        if (StringUtils.isBlank(currentAppName)) {
            return;
        }
        // The app name comes from spring.application.name; a blank name records nothing.
        mark(PERF_TEST_APPS_FOOT_KEY.replace(APP_NAME_PLACEHOLDER, currentAppName));
    }

    /**
     * 标记数据库
     */
    public void markDb(String url) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }
        if (StringUtils.isBlank(url)) {
            return;
        }
        // The URL text is inserted verbatim into the key path.
        mark(PERF_TEST_DB_FOOT_KEY.replace(URL_PLACEHOLDER, url));
    }

    /**
     * 标记Redis
     */
    public void markRedis(String url) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return;
        }
        if (StringUtils.isBlank(url)) {
            return;
        }
        mark(PERF_TEST_REDIS_FOOT_KEY.replace(URL_PLACEHOLDER, url));
    }

    /**
     * 删除压测足迹
     */
    public void removeMark(String sceneId) {
        if (StringUtils.isBlank(sceneId)) {
            return;
        }
        try {
            // The trailing slash keeps scene s1 from also deleting keys of scene s10.
            final String prefix = PERF_TEST_PREFIX.replace(SCENE_ID_PLACEHOLDER, sceneId);
            etcdKVClientDelegate.deleteWithPrefix(prefix);
        } catch (Exception e) {
            LOGGER.error("清除etcd场景压测足迹异常，sceneId={}", sceneId, e);
        }
    }

    /**
     * 获取压测足迹
     */
    public Map<String, String> getMarks(String sceneId) {
        if (StringUtils.isBlank(sceneId)) {
            return Collections.emptyMap();
        }
        // Errors are logged and give an empty map, the same result as a blank scene id.
        try {
            final String prefix = PERF_TEST_PREFIX.replace(SCENE_ID_PLACEHOLDER, sceneId);
            return etcdKVClientDelegate.getWithPrefix(prefix);
        } catch (Exception e) {
            LOGGER.error("获取etcd场景压测足迹异常，sceneId={}", sceneId, e);
        }
        return Collections.emptyMap();
    }
}
