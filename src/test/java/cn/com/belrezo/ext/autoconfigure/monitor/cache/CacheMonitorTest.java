/*
 * Boots the cache monitor auto-configurations listed in spring.factories, together with the etcd
 * configuration, around a Holder bean with two Caffeine caches. It then queries the monitor
 * through CacheMonitorFilter with mock requests: the cache list, a value, and the removal records
 * of a key. The removal records come from a cache built by calling the Caffeine build interceptor
 * by hand. user.home is pointed into target, the on-disk record directory is wiped first, and the
 * default Prometheus registry is cleared before and after. A second run of the same runner then
 * checks that the monitor can start again in this JVM.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import cn.com.belrezo.ext.autoconfigure.data.etcd.EtcdAutoConfiguration;
import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.NetUtils;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import io.prometheus.client.CollectorRegistry;
import java.io.File;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.core.io.support.SpringFactoriesLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.ClassUtils;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;

class CacheMonitorTest {

    static class Holder {
        final Cache<String, String> users = Caffeine.newBuilder().recordStats().build();
        @CacheMonitorExclude
        final Cache<String, String> hidden = Caffeine.newBuilder().build();
    }

    /**
     * Sends a GET for /monitor/cache/{action} straight through a new CacheMonitorFilter with an
     * empty chain and returns the response body.
     */
    private static String get(String action, String cacheName, String key) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/monitor/cache/" + action);
        request.setParameter("cacheName", cacheName);
        request.setParameter("key", key);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new CacheMonitorFilter().doFilter(request, response, new MockFilterChain());
        return response.getContentAsString();
    }

    @Test
    void cachesOfBeansAreServedAndRemovalsRecorded() {
        String userHome = System.getProperty("user.home");
        // Redirects user.home into target so the record store writes under the build directory;
        // the old value is restored in finally.
        System.setProperty("user.home", System.getProperty("user.dir") + "/target");
        // the record store keeps its records on disk from one start to the next
        FileSystemUtils.deleteRecursively(new File("target/cache_monitor"));
        // The default registry is JVM-wide, and registering a collector under a name already
        // present throws, so collectors left by an earlier run must go.
        CollectorRegistry.defaultRegistry.clear();
        try {
            // The abstract template bean cannot be instantiated, so scanning the beans for caches
            // must pass over it without failing the start.
            ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(EtcdAutoConfiguration.class))
                    // the cache monitor as spring.factories registers it
                    .withConfiguration(AutoConfigurations.of(SpringFactoriesLoader.loadFactoryNames(EnableAutoConfiguration.class, null)
                            .stream().filter(name -> name.startsWith(getClass().getPackage().getName()))
                            .map(name -> ClassUtils.resolveClassName(name, null)).toArray(Class[]::new)))
                    .withPropertyValues("spring.application.name=cache-test", "prometheus.pushgateway.address=127.0.0.1:9",
                            CacheMonitorConstant.RECORD_IP_CONFIG_KEY + "=" + NetUtils.getLocalIp())
                    .withBean("template", Object.class, Object::new, definition -> ((AbstractBeanDefinition) definition).setAbstract(true))
                    .withBean("holder", Holder.class);
            runner.run(context -> {
                        // Setting the record IP key to this host's address is expected to switch
                        // recording on.
                        assertThat(CacheMonitorManager.isOpenRecord).isTrue();
                        context.getBean(Holder.class).users.put("u1", "alice");
                        // The refresh event is expected to make the monitor scan beans for caches;
                        // the loop polls for up to 50 × 100 ms because the listing may appear only
                        // later.
                        context.publishEvent(new MainContextRefreshedEvent(context));
                        for (int i = 0; i < 50 && !get("list", null, null).contains("holder-users"); i++) {
                            Thread.sleep(100);
                        }
                        assertThat(get("list", null, null)).contains("holder-users").doesNotContain("holder-hidden");
                        // The value comes back JSON-encoded, so the string keeps its quotes.
                        assertThat(get("value", "holder-users", "u1")).isEqualTo("\"alice\"");

                        // a cache built through the intercepted Caffeine.build() gets a removal listener
                        CaffeineCacheBuildInterceptor interceptor = new CaffeineCacheBuildInterceptor();
                        // Runnable::run makes Caffeine run removal notifications on the calling
                        // thread instead of its default executor.
                        Caffeine<Object, Object> builder = Caffeine.newBuilder().executor(Runnable::run);
                        Method build = Caffeine.class.getMethod("build");
                        // beforeMethod and afterMethod are called as they would be around
                        // Caffeine.build(), with the builder as the target and the built cache as
                        // the result.
                        interceptor.beforeMethod(builder, build, new Object[0], new Class[0], null);
                        Cache<Object, Object> orders = builder.build();
                        interceptor.afterMethod(null, builder, build, new Object[0], new Class[0], orders);
                        CacheMonitorManager.saveCache(orders, "svc-orders");
                        orders.put("o1", "first");
                        // Replacing o1 records the removal of first, and the invalidate below
                        // records the removal of second, so two records are expected, one for each
                        // cause.
                        orders.put("o1", "second");
                        orders.invalidate("o1");
                        String records = "";
                        for (int i = 0; i < 50 && !records.contains("\"total\":2"); i++) {
                            Thread.sleep(100);
                            records = get("record", "svc-orders", "o1");
                        }
                        assertThat(records).contains("\"total\":2", "手动删除", "值被替换");
                        // Newer records come first: the removal of second was recorded after that
                        // of first.
                        assertThat(records.indexOf("second")).isLessThan(records.indexOf("first"));
                        // A second query returns the same text, so reading the records does not
                        // consume them.
                        assertThat(get("record", "svc-orders", "o1")).isEqualTo(records);
                    });
            // a hot restart starts the monitor again in the same JVM
            runner.run(context -> assertThat(context).hasNotFailed());
        } finally {
            // Restores user.home and clears the registry again so later tests see neither change.
            System.setProperty("user.home", userHome);
            CollectorRegistry.defaultRegistry.clear();
        }
    }
}
