/*
 * Wraps Guava cache creation so perf-test traffic gets a cache of its own. After the intercepted
 * build call returns, the original method is called a second time, and both results go into a
 * routing wrapper. On each operation the wrapper checks PerfTestContext and forwards to the
 * perf-test cache or the normal one, so entries never cross between the two. The no-argument build
 * yields a plain Cache wrapper, and the one-argument form yields a LoadingCache wrapper whose
 * loading methods route the same way.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.guava;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.MethodInterceptResult;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import org.springframework.util.Assert;

/**
 * 拦截build方法，返回一个按压测上下文在普通缓存和压测缓存之间路由的Cache
 */
public class GuavaCacheInterceptor implements InstanceMethodsAroundInterceptor {
    @Override
    public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, MethodInterceptResult result) throws Throwable {
        // do nothing
    }

    @Override
    public Object afterMethod(Object zuperCall, Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Object ret) throws Throwable {
        // build() or build(CacheLoader<? super K1, V1> loader)
        Assert.state("build".equals(method.getName()), "method name must be 'build', will not be here");
        // The parameter count tells the two build overloads apart: none returns a Cache, while one
        // (the loader) returns a LoadingCache.
        if (method.getParameterCount() == 0) {
            // The first result serves normal traffic; calling zuperCall re-invokes the original
            // build and gives a second, separate cache for perf-test traffic.
            @SuppressWarnings("unchecked")
            Cache<Object, Object> cacheForNormal = (Cache) ret;
            // 再调用一次原方法，得到压测专用的缓存
            @SuppressWarnings("unchecked")
            Cache<Object, Object> cacheForPerfTest = (Cache) (((Callable) zuperCall).call());

            AutoRoutingLocalCache<Object, Object> cache = new AutoRoutingLocalCache<>(cacheForNormal, cacheForPerfTest);

            return cache;
        } else if (method.getParameterCount() == 1) {
            @SuppressWarnings("unchecked")
            LoadingCache<Object, Object> cacheForNormal = (LoadingCache) ret;
            // The second call reuses the same loader, so both caches load values the same way but
            // store them apart.
            @SuppressWarnings("unchecked")
            LoadingCache<Object, Object> cacheForPerfTest = (LoadingCache) (((Callable) zuperCall).call());

            AutoRoutingLocalLoadingCache<Object, Object> cache = new AutoRoutingLocalLoadingCache<>(cacheForNormal, cacheForPerfTest);

            return cache;
        }
        // Reached only for a build overload with two or more parameters.
        throw new IllegalStateException("will never be here");
    }

    @Override
    public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Throwable t) {
        // do nothing
    }

    /**
     * Holds two independent caches and forwards every Cache method to whichever one determineCache
     * picks at call time.
     */
    static class AutoRoutingLocalCache<K, V> implements Cache<K, V> {
        private Cache<K, V> cacheForNormal;
        private Cache<K, V> cacheForPerfTest;

        private AutoRoutingLocalCache(Cache<K, V> cacheForNormal, Cache<K, V> cacheForPerfTest) {
            this.cacheForNormal = cacheForNormal;
            this.cacheForPerfTest = cacheForPerfTest;
        }

        /**
         * Evaluated on every call, so one wrapper instance serves both modes; a normal thread and
         * a perf-test thread see different contents for the same key.
         */
        protected Cache<K, V> determineCache() {
            if (PerfTestContext.isCurrentInPerfTestMode()) {
                return this.cacheForPerfTest;
            } else {
                return this.cacheForNormal;
            }
        }

        @Override
        public V getIfPresent(Object key) {
            return (V) determineCache().getIfPresent(key);
        }

        @Override
        public V get(K key, Callable<? extends V> valueLoader) throws ExecutionException {
            Preconditions.checkNotNull(valueLoader);
            return determineCache().get(key, valueLoader);
        }

        @Override
        public ImmutableMap<K, V> getAllPresent(Iterable<?> keys) {
            return determineCache().getAllPresent(keys);
        }

        @Override
        public void put(K key, V value) {
            determineCache().put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> m) {
            determineCache().putAll(m);
        }

        @Override
        public void invalidate(Object key) {
            Preconditions.checkNotNull(key);
            determineCache().invalidate(key);
        }

        @Override
        public void invalidateAll(Iterable<?> keys) {
            determineCache().invalidateAll(keys);
        }

        @Override
        public void invalidateAll() {
            determineCache().invalidateAll();
        }

        /**
         * size, and likewise stats, describe only the routed cache, never the two combined.
         */
        @Override
        public long size() {
            return determineCache().size();
        }

        @Override
        public ConcurrentMap<K, V> asMap() {
            // The returned view belongs to the cache chosen now and keeps reading that cache even
            // if it is used later outside the mode it was taken in.
            return determineCache().asMap();
        }

        @Override
        public CacheStats stats() {
            return determineCache().stats();
        }

        @Override
        public void cleanUp() {
            determineCache().cleanUp();
        }

        /**
         * 序列化时委托给当前路由到的缓存的writeReplace
         */
        Object writeReplace() {
            // Serialization hook that reflectively calls the routed Guava cache's own
            // writeReplace, so the serialized form holds that one cache alone; a cache class
            // lacking the method makes serialization fail with a RuntimeException.
            Cache<K, V> cache = determineCache();
            try {
                Method method = cache.getClass().getDeclaredMethod("writeReplace");
                method.setAccessible(true);
                return method.invoke(cache);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The constructor accepts only LoadingCache instances, which keeps the cast in determineCache
     * valid.
     */
    static class AutoRoutingLocalLoadingCache<K, V> extends AutoRoutingLocalCache<K, V> implements LoadingCache<K, V> {

        private AutoRoutingLocalLoadingCache(LoadingCache<K, V> cacheForNormal, LoadingCache<K, V> cacheForPerfTest) {
            super(cacheForNormal, cacheForPerfTest);
        }

        @Override
        protected LoadingCache<K, V> determineCache() {
            return (LoadingCache<K, V>) super.determineCache();
        }

        @Override
        public V get(K key) throws ExecutionException {
            return determineCache().get(key);
        }

        @Override
        public V getUnchecked(K key) {
            return determineCache().getUnchecked(key);
        }

        @Override
        public ImmutableMap<K, V> getAll(Iterable<? extends K> keys) throws ExecutionException {
            return determineCache().getAll(keys);
        }

        @Override
        public void refresh(K key) {
            determineCache().refresh(key);
        }

        /**
         * Guava's deprecated Function entry point, routed the same way as get.
         */
        @Deprecated
        @Override
        public final V apply(K key) {
            return determineCache().apply(key);
        }

        @Override
        Object writeReplace() {
            // Same delegation as the parent, but it looks the method up on the routed
            // LoadingCache.
            LoadingCache<K, V> cache = determineCache();
            try {
                Method method = cache.getClass().getDeclaredMethod("writeReplace");
                method.setAccessible(true);
                return method.invoke(cache);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
