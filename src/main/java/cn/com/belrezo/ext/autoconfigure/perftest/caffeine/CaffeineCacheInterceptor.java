/*
 * Wraps Caffeine caches as they are built so that normal traffic and performance-test traffic use
 * different cache instances. After a build or buildAsync call returns, afterMethod calls zuperCall
 * a second time to get another cache of the same kind. It then returns a wrapper holding the
 * original result as the normal cache and the second one as the perf-test cache. On every call,
 * each wrapper method asks determineCache, which checks
 * InternalPerfTestContext.isCurrentInPerfTestMode(), and forwards the call to the cache it picks.
 * The loading wrapper extends the plain one and only narrows determineCache, while the async
 * wrapper repeats the same routing on its own.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.caffeine;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.InstanceMethodsAroundInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.MethodInterceptResult;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * auto return different caffeine cache
 *
 */
public class CaffeineCacheInterceptor implements InstanceMethodsAroundInterceptor {
    /**
     * Nothing is done before the builder runs, because both caches can only be made once the
     * original call has finished.
     */
    @Override
    public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, MethodInterceptResult result) throws Throwable {

    }

    @Override
    public Object afterMethod(Object zuperCall, Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Object ret) throws Throwable {
        String methodName = method.getName();
        // Only the builder methods named build or buildAsync are wrapped; any other intercepted
        // method keeps its own return value.
        if ("build".equals(method.getName()) || "buildAsync".equals(method.getName())) {
            // The parameter count tells the overloads apart: buildAsync(loader) has one parameter,
            // build() has none and build(loader) has one.
            int parameterCount = method.getParameterCount();
            if ("buildAsync".equals(methodName) && parameterCount == 1) {
                AsyncLoadingCache cacheForNormal = (AsyncLoadingCache) ret;

                // ret stays as the normal cache, and calling zuperCall again gives a second cache
                // that only perf-test traffic sees.
                AsyncLoadingCache cacheForPerfTest = (AsyncLoadingCache) ((Callable) zuperCall).call();

                return new AutoRoutingLocalAsyncLoadingCache(cacheForNormal, cacheForPerfTest);
            } else if ("build".equals(methodName) && parameterCount == 0) {
                Cache cacheForNormal = (Cache) ret;

                Cache cacheForPerfTest = (Cache) ((Callable) zuperCall).call();

                return new AutoRoutingLocalCache(cacheForNormal, cacheForPerfTest);
            } else if ("build".equals(methodName) && parameterCount == 1) {
                LoadingCache cacheForNormal = (LoadingCache) ret;

                LoadingCache cacheForPerfTest = (LoadingCache) ((Callable) zuperCall).call();

                return new AutoRoutingLocalLoadingCache(cacheForNormal, cacheForPerfTest);
            } else {
                // Any other build or buildAsync shape, such as buildAsync with no arguments,
                // throws here instead of returning an unwrapped cache.
                throw new IllegalStateException("will never be here");
            }
        }
        // Non-builder methods pass their result through untouched.
        return ret;
    }

    @Override
    public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes, Throwable t) {

    }

    // 如果一些第三方unitl对cache的类型进行强制转化，该方案无效，目前尽可能做到100%模拟
    static class AutoRoutingLocalCache<K, V> implements Cache<K, V> {


        /**
         * The cache the builder returned first, used whenever the current context is not in
         * perf-test mode.
         */
        private Cache<K, V> cacheForNormal;
        private Cache<K, V> cacheForPerfTest;

        private AutoRoutingLocalCache(Cache<K, V> cacheForNormal, Cache<K, V> cacheForPerfTest) {
            this.cacheForNormal = cacheForNormal;
            this.cacheForPerfTest = cacheForPerfTest;
        }

        /**
         * The mode is checked on every call, not once at construction, so the same wrapper serves
         * both kinds of traffic; the loading subclass overrides this only to narrow the type.
         */
        protected Cache<K, V> determineCache() {
            return InternalPerfTestContext.isCurrentInPerfTestMode() ? cacheForPerfTest : cacheForNormal;
        }

        @CheckForNull
        @Override
        public V getIfPresent(@Nonnull Object key) {
            // Each method below only forwards to the cache chosen for the current mode, so a key
            // cached by normal traffic is a miss for perf-test traffic.
            return determineCache().getIfPresent(key);
        }

        @CheckForNull
        @Override
        public V get(@Nonnull K key, @Nonnull Function<? super K, ? extends V> mappingFunction) {
            return determineCache().get(key, mappingFunction);
        }

        @Nonnull
        @Override
        public Map<K, V> getAllPresent(@Nonnull Iterable<?> keys) {
            return determineCache().getAllPresent(keys);
        }

        @Override
        public void put(@Nonnull K key, @Nonnull V value) {
            determineCache().put(key, value);
        }

        @Override
        public void putAll(@Nonnull Map<? extends K, ? extends V> map) {
            determineCache().putAll(map);
        }

        @Override
        public void invalidate(@Nonnull Object key) {
            determineCache().invalidate(key);
        }

        @Override
        public void invalidateAll(@Nonnull Iterable<?> keys) {
            determineCache().invalidateAll(keys);
        }

        @Override
        public void invalidateAll() {
            // This clears only the cache chosen for the current mode; for example, calling it from
            // normal traffic leaves every perf-test entry in place.
            determineCache().invalidateAll();
        }

        @Override
        public long estimatedSize() {
            // Size and stats describe one of the two caches, never their sum.
            return determineCache().estimatedSize();
        }

        @Nonnull
        @Override
        public CacheStats stats() {
            return determineCache().stats();
        }

        @Nonnull
        @Override
        public ConcurrentMap<K, V> asMap() {
            // The returned map is the chosen cache's own view, so a map kept and used later stays
            // bound to that cache even after the mode changes.
            return determineCache().asMap();
        }

        @Override
        public void cleanUp() {
            determineCache().cleanUp();
        }

        @Nonnull
        @Override
        public Policy<K, V> policy() {
            return determineCache().policy();
        }

        /**
         * Looks up readObject declared directly on the chosen cache's runtime class and calls it
         * by reflection; any reflective failure is rethrown wrapped in a RuntimeException.
         */
        private void readObject(ObjectInputStream stream) throws InvalidObjectException {
            Cache<K, V> cache = determineCache();

            try {
                Method method = cache.getClass().getDeclaredMethod("readObject", ObjectInputStream.class);
                method.setAccessible(true);
                method.invoke(cache);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Serialization writes whatever the chosen cache's own writeReplace returns, so only that
         * one cache is written, not the wrapper holding both.
         */
        Object writeReplace() {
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
     * Reuses the parent's two fields and its routing, and adds the loader-based methods on top.
     */
    static class AutoRoutingLocalLoadingCache<K, V> extends AutoRoutingLocalCache<K, V> implements LoadingCache<K, V> {
        private AutoRoutingLocalLoadingCache(LoadingCache<K, V> cacheForNormal, LoadingCache<K, V> cacheForPerfTest) {
            super(cacheForNormal, cacheForPerfTest);
        }

        @Override
        protected LoadingCache<K, V> determineCache() {
            // The cast holds because the constructor passes only LoadingCache instances to the
            // parent.
            return (LoadingCache<K, V>) super.determineCache();
        }

        @CheckForNull
        @Override
        public V get(@Nonnull K key) {
            // Loads through the loader of the chosen cache, so the loaded value lands only in that
            // cache.
            return determineCache().get(key);
        }

        @Nonnull
        @Override
        public Map<K, V> getAll(@Nonnull Iterable<? extends K> keys) {
            return determineCache().getAll(keys);
        }

        @Override
        public void refresh(@Nonnull K key) {
            // Refreshes the key only in the cache chosen for the current mode.
            determineCache().refresh(key);
        }

        /**
         * Same reflective delegation as the parent, with the chosen cache typed as a LoadingCache.
         */
        private void readObject(ObjectInputStream stream) throws InvalidObjectException {
            LoadingCache<K, V> cache = determineCache();

            try {
                Method method = cache.getClass().getDeclaredMethod("readObject", ObjectInputStream.class);
                method.setAccessible(true);
                method.invoke(cache);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        Object writeReplace() {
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

    /**
     * A standalone wrapper, because AsyncLoadingCache is not a subtype of Cache, so it repeats the
     * two-field routing on its own.
     */
    static class AutoRoutingLocalAsyncLoadingCache<K, V> implements AsyncLoadingCache<K, V> {

        private AsyncLoadingCache<K, V> cacheForNormal;
        private AsyncLoadingCache<K, V> cacheForPerfTest;

        private AutoRoutingLocalAsyncLoadingCache(AsyncLoadingCache<K, V> cacheForNormal, AsyncLoadingCache<K, V> cacheForPerfTest) {
            this.cacheForNormal = cacheForNormal;
            this.cacheForPerfTest = cacheForPerfTest;
        }

        protected AsyncLoadingCache<K, V> determineCache() {
            return InternalPerfTestContext.isCurrentInPerfTestMode() ? cacheForPerfTest : cacheForNormal;
        }

        @CheckForNull
        @Override
        public CompletableFuture<V> getIfPresent(@Nonnull Object key) {
            return determineCache().getIfPresent(key);
        }

        @Nonnull
        @Override
        public CompletableFuture<V> get(@Nonnull K key, @Nonnull Function<? super K, ? extends V> mappingFunction) {
            return determineCache().get(key, mappingFunction);
        }

        @Nonnull
        @Override
        public CompletableFuture<V> get(@Nonnull K key, @Nonnull BiFunction<? super K, Executor, CompletableFuture<V>> mappingFunction) {
            return determineCache().get(key, mappingFunction);
        }

        @Nonnull
        @Override
        public CompletableFuture<V> get(@Nonnull K key) {
            return determineCache().get(key);
        }

        @Nonnull
        @Override
        public CompletableFuture<Map<K, V>> getAll(@Nonnull Iterable<? extends K> keys) {
            return determineCache().getAll(keys);
        }

        @Override
        public void put(@Nonnull K key, @Nonnull CompletableFuture<V> valueFuture) {
            determineCache().put(key, valueFuture);
        }

        @Nonnull
        @Override
        public LoadingCache<K, V> synchronous() {
            // The synchronous view belongs to the cache chosen at this call and does not follow
            // later mode changes.
            return determineCache().synchronous();
        }

        private void readObject(ObjectInputStream stream) throws InvalidObjectException {
            AsyncLoadingCache<K, V> cache = determineCache();

            try {
                Method method = cache.getClass().getDeclaredMethod("readObject", ObjectInputStream.class);
                method.setAccessible(true);
                method.invoke(cache);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * As in the synchronous wrapper, only the chosen cache's writeReplace result is
         * serialized.
         */
        Object writeReplace() {
            AsyncLoadingCache<K, V> cache = determineCache();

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
