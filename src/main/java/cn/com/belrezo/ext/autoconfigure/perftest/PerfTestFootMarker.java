/*
 * Records performance-test footprints in etcd, marking which applications, database instances and
 * Redis instances a test scene has touched. markApp, markDb and markRedis return early outside
 * perf-test mode or on a blank name, then build a key that still holds the {sceneId} placeholder.
 * mark fills in the current thread's scene id, checks a 30-second local cache, and uses a per-key
 * AtomicBoolean so only one thread at a time reads etcd and writes the value "default" when the
 * key is absent. removeMark and getMarks work on every key under a scene's prefix directly in
 * etcd, without touching either local cache.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 用于Etcd压测足迹管理
 * 基于caffeine缓存：槽点应用、DB实例、Redis实例
 */
public class PerfTestFootMarker {

    private static final Logger log = LoggerFactory.getLogger(PerfTestFootMarker.class);

    /**
     * 槽点key, 如：/perftest/{sceneId}/
     */
    private static final String PERF_TEST_PREFIX = "/perftest/{sceneId}/";

    /**
     * 槽点key, 如：/perftest/{sceneId}/apps/{appName}
     */
    private static final String PERF_TEST_APPS_FOOT_KEY = "/perftest/{sceneId}/apps/{appName}";

    /**
     * 槽点key, 如：/perftest/{sceneId}/dbUrl/{url}
     */
    private static final String PERF_TEST_DB_FOOT_KEY = "/perftest/{sceneId}/dbUrl/{url}";

    /**
     * 槽点key, 如：/perftest/{sceneId}/redisUrl/{url}
     */
    private static final String PERF_TEST_REDIS_FOOT_KEY = "/perftest/{sceneId}/redisUrl/{url}";

    private static final String SCENE_ID_PLACEHOLDER = "{sceneId}";

    private static final String APP_NAME_PLACEHOLDER = "{appName}";

    private static final String URL_PLACEHOLDER = "{url}";

    /**
     * 默认槽点value：default
     */
    private static final String PERF_TEST_FOOT_VALUE = "default";

    /**
     * Filled from spring.application.name; markApp does nothing while this is blank.
     */
    @Value("${spring.application.name}")
    private String currentAppName;

    private final EtcdKVClientDelegate etcdKVClientDelegate;

    /**
     * 每个Key一个写入标记，限制同一Key的并发写入
     */
    private LoadingCache<String, AtomicBoolean> puttingFlagCache = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .initialCapacity(5)
            .maximumSize(100)
            .build(key -> new AtomicBoolean(false));

    /**
     * On a miss the cache loader creates a new flag set to false; flags expire five minutes after
     * creation, and at most 100 are kept.
     */
    private AtomicBoolean getPuttingFlag(String key) {
        return puttingFlagCache.get(key);
    }

    /**
     * perfTestFootMarkerCache缓存压测标记
     */
    private Cache<String, String> perfTestFootMarkerCache = Caffeine.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .initialCapacity(5)
            .maximumSize(100)
            .build();

    /**
     * On a local miss, the mapping function reads the key from etcd, and Caffeine caches a
     * non-null result for 30 seconds. A null result is not stored. A thrown exception is logged
     * and turned into null, which mark handles like an absent key.
     */
    private String getCache(String key) {
        String value = null;
        try {
            value = perfTestFootMarkerCache.get(key, k -> etcdKVClientDelegate.get(key));
        } catch (Exception e) {
            log.error("获取压测足迹异常，key={}", key, e);
        }
        return value;
    }

    /**
     * Writes etcd before the local cache, so a failed etcd put leaves the cache empty and a later
     * mark tries again.
     */
    private void putCache(String key, String value) {
        try {
            etcdKVClientDelegate.put(key, value);
            perfTestFootMarkerCache.put(key, value);
        } catch (Exception e) {
            log.error("存储压测足迹异常，key={}", key, e);
        }
    }

    public PerfTestFootMarker(EtcdKVClientDelegate etcdKVClientDelegate) {
        this.etcdKVClientDelegate = etcdKVClientDelegate;
    }

    /**
     * halfKey still contains {sceneId}; the scene id is filled in here from the calling thread's
     * perf-test context.
     */
    private void mark(String halfKey) {
        // 若当前无会话标识，则无须记录槽点标记
        String sceneId = InternalPerfTestContext.getCurrentSceneId();
        // Without a scene id there is no key to write under.
        if (sceneId == null) {
            return;
        }
        // check string cache
        // 此标记时间敏感（30S），请勿做过多{sceneId}确定值的缓存
        String key = halfKey.replace(SCENE_ID_PLACEHOLDER, sceneId);
        // 槽点标记缓存值
        String value = perfTestFootMarkerCache.getIfPresent(key);
        // A non-blank cached value means the key was seen or written within the last 30 seconds,
        // so etcd is not contacted.
        if (StringUtils.isNotBlank(value)) {
            return;
        }
        // set etcd
        AtomicBoolean putting = getPuttingFlag(key);
        // Defensive check; the cache loader shown here always returns a flag.
        if (putting == null) {
            log.warn("getPuttingFlag error, key={}", key);
            return;
        }
        // Only the thread that flips the flag from false to true goes on. Concurrent callers for
        // the same key return at once without waiting and leave the write to that thread.
        if (putting.compareAndSet(false, true)) {
            try {
                // load etcd val
                value = getCache(key);
                // Blank covers both a key missing from etcd and a failed lookup; either way
                // "default" is written.
                if (StringUtils.isBlank(value)) {
                    // 全新压测或etcd过期，默认写入default值
                    value = PERF_TEST_FOOT_VALUE;
                    putCache(key, value);
                }
            } finally {
                // Reset in finally so an exception cannot leave the key locked until the flag
                // expires.
                putting.set(false);
            }
        }
    }

    /**
     * 槽点应用标记
     */
    public void markApp() {
        // 如果是非压测请求，则不记录槽点标记
        if (!InternalPerfTestContext.isCurrentInPerfTestMode()) {
            return;
        }
        // 如果当前应用名未被识别，则不执行后续逻辑
        if (StringUtils.isBlank(currentAppName)) {
            return;
        }
        // For example, app "order" gives "/perftest/{sceneId}/apps/order", and under scene "s1"
        // mark turns it into "/perftest/s1/apps/order".
        mark(PERF_TEST_APPS_FOOT_KEY.replace(APP_NAME_PLACEHOLDER, currentAppName));
    }

    /**
     * db槽点标记
     * @param url 数据库实例url
     */
    public void markDb(String url) {
        // 如果是非压测请求，则不记录槽点标记
        if (!InternalPerfTestContext.isCurrentInPerfTestMode()) {
            return;
        }
        // 如果url为空，则不执行后续逻辑
        if (StringUtils.isBlank(url)) {
            return;
        }
        // The url is inserted verbatim, so any slashes in it become part of the etcd key path.
        mark(PERF_TEST_DB_FOOT_KEY.replace(URL_PLACEHOLDER, url));
    }

    /**
     * redis槽点标记
     * @param url redis实例url
     */
    public void markRedis(String url) {
        // 如果是非压测请求，则不记录槽点标记
        if (!InternalPerfTestContext.isCurrentInPerfTestMode()) {
            return;
        }
        // 如果url为空，则不执行后续逻辑
        if (StringUtils.isBlank(url)) {
            return;
        }
        mark(PERF_TEST_REDIS_FOOT_KEY.replace(URL_PLACEHOLDER, url));
    }

    /**
     * 删除槽点标记
     *
     * @param sceneId 场景id
     */
    public void removeMark(String sceneId) {
        // A blank id would widen the prefix beyond a single scene, so it is ignored.
        if (StringUtils.isBlank(sceneId)) {
            return;
        }
        try {
            String prefix = PERF_TEST_PREFIX.replace(SCENE_ID_PLACEHOLDER, sceneId);
            // Deletes every key under the scene prefix in one call, covering apps, dbUrl and
            // redisUrl marks alike.
            etcdKVClientDelegate.deleteWithPrefix(prefix);
        } catch (Exception e) {
            log.error("清除etcd场景压测足迹异常，sceneId={}", sceneId, e);
        }
    }

    /**
     * 查询业务槽点标记
     *
     * @param sceneId 场景id
     * @return 业务槽点标记
     */
    public Map<String, String> getMarks(String sceneId) {
        if (StringUtils.isBlank(sceneId)) {
            return Collections.emptyMap();
        }
        try {
            String prefix = PERF_TEST_PREFIX.replace(SCENE_ID_PLACEHOLDER, sceneId);
            // Returns the etcd key-to-value map for the scene; on failure the error is logged and
            // control falls through to the empty map below.
            return etcdKVClientDelegate.getWithPrefix(prefix);
        } catch (Exception e) {
            log.error("获取etcd场景压测足迹异常，sceneId={}", sceneId, e);
        }
        return Collections.emptyMap();
    }
}
