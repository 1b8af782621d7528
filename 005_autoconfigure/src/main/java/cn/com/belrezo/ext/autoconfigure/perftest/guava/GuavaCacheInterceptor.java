/*
 * Wraps each cache built by a Guava CacheBuilder so that perf-test traffic and normal traffic keep
 * separate entries. After a build call returns, afterMethod keeps the built cache as the normal
 * one, gets a second cache for perf-test use from zuperCall, and returns a routing wrapper in
 * place of the built cache. The wrapper holds only the two caches. On every call, determineCache
 * reads the calling thread's perf-test flag from InternalPerfTestContext and forwards the call to
 * one of the two. The loading variant reuses that choice and casts it to LoadingCache.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.guava;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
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

public class GuavaCacheInterceptor implements InstanceMethodsAroundInterceptor {

    @Override
    public void beforeMethod(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                             MethodInterceptResult result) throws Throwable {

    }

    @Override
    public Object afterMethod(Object zuperCall, Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                              Object ret) throws Throwable {
        // 只针对build方法进行处理
        // 针对com.google.common.cache.CacheBuilder.build() 和 com.google.common.cache.CacheBuilder.build(com.google.common.cache.CacheLoader<? super K1,V1>) 两个方法进行拦截
        Assert.state("build".equals(method.getName()), "method name must be 'build', will not be here");
        // The parameter count tells the two build overloads apart: none gives a plain Cache, and
        // one (the CacheLoader) gives a LoadingCache. Any other count falls through to the final
        // throw.
        if(method.getParameterCount() == 0) {
            // 创建Plain类型缓存
            Cache cacheForNormal = (Cache) ret;
            // 调用原始build方法, 获取压测的缓存
            Cache cacheForPerfTest =(Cache) ((Callable)zuperCall).call();
            // The caller receives this wrapper instead of ret, so every later use of the cache
            // goes through the per-call routing.
            return new AutoRoutingLocalCache(cacheForNormal, cacheForPerfTest);
        } else if(method.getParameterCount() == 1) {
            // 创建Loading类型缓存
            LoadingCache cacheForNormal = (LoadingCache) ret;
            // 调用原始build方法, 获取压测的缓存
            LoadingCache cacheForPerfTest =(LoadingCache) ((Callable)zuperCall).call();
            return new AutoRoutingLocalLoadingCache(cacheForNormal, cacheForPerfTest);
        }
        throw new IllegalStateException("will never be here");
    }

    @Override
    public void handleMethodException(Object objInst, Method method, Object[] allArguments, Class<?>[] argumentsTypes,
                                      Throwable t) {

    }

    /**
     * Both fields are set once in the constructor, and each Cache method forwards to whichever
     * cache determineCache picks at that moment. So a key put in perf-test mode is not returned by
     * getIfPresent in normal mode.
     */
    static class AutoRoutingLocalCache<K, V> implements Cache<K, V> {

        private Cache<K, V> cacheForNormal;
        private Cache<K, V> cacheForPerfTest;

        private AutoRoutingLocalCache(Cache<K, V> cacheForNormal, Cache<K, V> cacheForPerfTest) {
            this.cacheForNormal = cacheForNormal;
            this.cacheForPerfTest = cacheForPerfTest;
        }

        protected Cache<K, V> determineCache() {
            return InternalPerfTestContext.isCurrentInPerfTestMode()?cacheForPerfTest:cacheForNormal;
        }

        @Override
        public V getIfPresent(Object key) {
            return determineCache().getIfPresent(key);
        }

        @Override
        public V get(K key, Callable<? extends V> valueLoader) throws ExecutionException {
            // Checked here, before routing, so a null loader fails with NullPointerException in
            // either mode.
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

        @Override
        public long size() {
            // Counts only the cache for the current mode, not both together; stats() below behaves
            // the same way.
            return determineCache().size();
        }

        @Override
        public ConcurrentMap<K, V> asMap() {
            // The returned map is a view of one underlying cache, so it keeps reflecting that
            // cache even if the thread's mode changes later.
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
         * Java serialization calls this hook. It hands back the serialized form of the current
         * mode's cache by invoking that cache class's own writeReplace reflectively.
         * getDeclaredMethod looks only at the runtime class itself, and any reflective failure
         * surfaces as a RuntimeException.
         */
        Object writeReplace() {
            Cache cache = determineCache();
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
     * Adds the LoadingCache methods on top of the same two-cache routing. The constructor accepts
     * only LoadingCache instances, which is what keeps the cast in determineCache valid.
     */
    static class AutoRoutingLocalLoadingCache<K, V> extends AutoRoutingLocalCache<K, V> implements LoadingCache<K, V> {

        private AutoRoutingLocalLoadingCache(LoadingCache<K, V> cacheForNormal, LoadingCache<K, V> cacheForPerfTest) {
            super(cacheForNormal, cacheForPerfTest);
        }

        @Override
        protected LoadingCache<K, V> determineCache() {
            return (LoadingCache<K, V>)super.determineCache();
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
         * apply is the deprecated Function entry point of LoadingCache; it is routed the same way
         * as the other methods but is final here.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final V apply(K key) {
            return determineCache().apply(key);
        }

        /**
         * Overrides the parent hook only to fetch the routed cache as a LoadingCache; the
         * reflective lookup and the error wrapping are the same.
         */
        @Override
        Object writeReplace() {
            LoadingCache cache = determineCache();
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
