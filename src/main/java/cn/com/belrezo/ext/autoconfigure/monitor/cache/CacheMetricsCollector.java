/*
 * A Prometheus collector for registered Guava and Caffeine caches. addCache stores each cache
 * under its label values. Each scrape calls collect, which reads every cache's live stats and
 * emits hit, miss and eviction counters plus a size gauge. The map is concurrent, so caches can be
 * added while a scrape iterates.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import io.prometheus.client.Collector;
import io.prometheus.client.CounterMetricFamily;
import io.prometheus.client.GaugeMetricFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 采集 Guava / Caffeine 缓存的命中、未命中、淘汰次数和条目数，按缓存名、ip、应用、环境打标签
 */
public class CacheMetricsCollector extends Collector {

    /**
     * The order must match the value lists built in addCache: cache name, ip, app, env.
     */
    private static final List<String> LABEL_NAMES = Arrays.asList("cache", "ip", "app", "env");

    /**
     * Keyed by label values. Adding a second cache with the same name, ip, app and env replaces
     * the first instead of producing duplicate series.
     */
    private final Map<List<String>, Object> caches = new ConcurrentHashMap<>();

    public void addCache(String cacheName, Object cache, String ip, String appName, String env) {
        if (cache == null) {
            return;
        }
        // String.valueOf turns a null ip, app or env into the text "null", so those labels never
        // hold null. The cache name is stored as given.
        caches.put(Arrays.asList(cacheName, String.valueOf(ip), String.valueOf(appName), String.valueOf(env)), cache);
    }

    /**
     * Counts distinct label combinations, not every cache object ever passed to addCache.
     */
    public int getSize() {
        return caches.size();
    }

    @Override
    public List<MetricFamilySamples> collect() {
        // The families are built fresh on each scrape, so samples never accumulate across scrapes.
        CounterMetricFamily hit = new CounterMetricFamily("cache_hit_total", "Cache hit totals", LABEL_NAMES);
        CounterMetricFamily miss = new CounterMetricFamily("cache_miss_total", "Cache miss totals", LABEL_NAMES);
        CounterMetricFamily eviction = new CounterMetricFamily("cache_eviction_total", "Cache eviction totals", LABEL_NAMES);
        GaugeMetricFamily size = new GaugeMetricFamily("cache_size", "Cache size", LABEL_NAMES);
        // Each recognized cache adds one sample to each of the four families. With two caches
        // registered, every family carries two samples.
        for (Map.Entry<List<String>, Object> entry : caches.entrySet()) {
            List<String> labels = entry.getKey();
            Object cache = entry.getValue();
            // Guava and Caffeine count hits, misses and evictions only when the cache was built
            // with stats recording. Otherwise these values read as zero.
            if (cache instanceof com.google.common.cache.Cache) {
                com.google.common.cache.Cache<?, ?> guava = (com.google.common.cache.Cache<?, ?>) cache;
                com.google.common.cache.CacheStats stats = guava.stats();
                hit.addMetric(labels, stats.hitCount());
                miss.addMetric(labels, stats.missCount());
                eviction.addMetric(labels, stats.evictionCount());
                size.addMetric(labels, guava.size());
            } else if (cache instanceof com.github.benmanes.caffeine.cache.Cache) {
                com.github.benmanes.caffeine.cache.Cache<?, ?> caffeine = (com.github.benmanes.caffeine.cache.Cache<?, ?>) cache;
                com.github.benmanes.caffeine.cache.stats.CacheStats stats = caffeine.stats();
                hit.addMetric(labels, stats.hitCount());
                miss.addMetric(labels, stats.missCount());
                eviction.addMetric(labels, stats.evictionCount());
                // Caffeine offers only an estimated size, so this gauge can differ from the exact
                // entry count.
                size.addMetric(labels, caffeine.estimatedSize());
            }
        }
        // All four families are returned even when no caches are registered; each then has no
        // samples.
        List<MetricFamilySamples> result = new ArrayList<>();
        result.add(hit);
        result.add(miss);
        result.add(eviction);
        result.add(size);
        return result;
    }
}
