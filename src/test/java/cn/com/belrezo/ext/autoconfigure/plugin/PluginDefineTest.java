/*
 * Checks that the Spring run listener listed in spring.factories attaches an agent whose
 * interceptors change classes defined after it. The test first asserts the listener is registered,
 * then calls starting() on it. Only after that does it define the Jedis, Guava and Caffeine
 * classes and the interceptor packages in a child loader, which loads those prefixes itself
 * instead of asking its parent. Reflection through that loader then shows three things: a Jedis
 * Pool implements EnhancedInstance, both cache builders return an AutoRoutingLocalCache, and the
 * Caffeine cache records stats.
 */
package cn.com.belrezo.ext.autoconfigure.plugin;

import cn.com.belrezo.ext.autoconfigure.monitor.cache.CaffeineCacheBuildInterceptor;
import cn.com.belrezo.ext.autoconfigure.perftest.AttachAgentListener;
import cn.com.belrezo.ext.autoconfigure.perftest.caffeine.CaffeineCacheInterceptor;
import cn.com.belrezo.ext.autoconfigure.perftest.guava.GuavaCacheInterceptor;
import cn.com.belrezo.ext.autoconfigure.plugin.interceptor.enhance.EnhancedInstance;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;
import com.google.common.cache.CacheBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.core.io.support.SpringFactoriesLoader;
import redis.clients.jedis.util.Pool;

import static org.assertj.core.api.Assertions.assertThat;

class PluginDefineTest {

    @Test
    void runListenerLoadsTheAgentThatEnhancesJedisPoolsAndCacheBuildersLoadedAfterIt() throws Exception {
        // Read through this class's loader, so the listener must be registered in the
        // spring.factories files on the test class path.
        assertThat(SpringFactoriesLoader.loadFactoryNames(SpringApplicationRunListener.class, getClass().getClassLoader()))
                .contains(AttachAgentListener.class.getName());
        // starting() has to come before the child loader defines anything below, because the test
        // checks classes defined after the agent is in place.
        new AttachAgentListener(new SpringApplication(), new String[0]).starting();

        // the classes are defined anew in a loader of their own, whatever other tests loaded before
        List<String> own = Arrays.asList("redis.clients.", "com.google.common.cache.", "com.github.benmanes.caffeine.",
                GuavaCacheInterceptor.class.getPackage().getName() + ".", CaffeineCacheInterceptor.class.getPackage().getName() + ".",
                CaffeineCacheBuildInterceptor.class.getPackage().getName() + ".");
        // The child loader searches only these locations: those of Pool, CacheBuilder, Caffeine
        // and GuavaCacheInterceptor. Every class under the listed prefixes must therefore be found
        // in one of them.
        URL[] urls = Stream.of(Pool.class, CacheBuilder.class, Caffeine.class, GuavaCacheInterceptor.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        try (URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names outside the listed prefixes go parent-first. That way EnhancedInstance and
                // the JDK classes are the same Class objects the test itself holds, so
                // isAssignableFrom compares like with like.
                if (own.stream().noneMatch(name::startsWith)) {
                    return super.loadClass(name, resolve);
                }
                // For listed prefixes the lookup is child-first. The per-name lock and
                // findLoadedClass keep a second request from defining the same class twice in this
                // loader, which would end in a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            assertThat(EnhancedInstance.class).isAssignableFrom(loader.loadClass(Pool.class.getName()));
            // a Guava cache comes back wrapped in the cache that keeps perf-test entries apart
            Object guavaBuilder = loader.loadClass(CacheBuilder.class.getName()).getMethod("newBuilder").invoke(null);
            assertThat(guavaBuilder.getClass().getMethod("build").invoke(guavaBuilder).getClass().getSimpleName())
                    .isEqualTo("AutoRoutingLocalCache");
            // a Caffeine cache too, and built without recordStats it records stats for the cache monitor
            Object caffeine = loader.loadClass(Caffeine.class.getName()).getMethod("newBuilder").invoke(null);
            Object cache = caffeine.getClass().getMethod("build").invoke(caffeine);
            assertThat(cache.getClass().getSimpleName()).isEqualTo("AutoRoutingLocalCache");
            // policy() and isRecordingStats are looked up on the child loader's Cache and Policy
            // interfaces, so the calls work whatever concrete class the wrapper is.
            Object policy = loader.loadClass(Cache.class.getName()).getMethod("policy").invoke(cache);
            assertThat(loader.loadClass(Policy.class.getName()).getMethod("isRecordingStats").invoke(policy)).isEqualTo(true);
        }
    }
}
