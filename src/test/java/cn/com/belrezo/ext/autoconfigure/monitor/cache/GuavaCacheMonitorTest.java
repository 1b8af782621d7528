package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import io.prometheus.client.CollectorRegistry;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class GuavaCacheMonitorTest {

    static class Holder {
        final Cache<String, String> users = CacheBuilder.newBuilder().recordStats().build();
    }

    @Test
    void cacheFieldsOfBeansAreCollected() {
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", userDir + "/target");
        try {
            new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(GuavaCacheMonitorConfiguration.class))
                    .withPropertyValues("spring.application.name=cache-test", "prometheus.pushgateway.address=127.0.0.1:9")
                    .withBean("holder", Holder.class)
                    .run(context -> {
                        Holder holder = context.getBean(Holder.class);
                        holder.users.put("u1", "alice");
                        holder.users.getIfPresent("u1");
                        holder.users.getIfPresent("u2");
                        context.publishEvent(new MainContextRefreshedEvent(context));
                        Double hits = null;
                        Double misses = null;
                        for (int i = 0; i < 50 && hits == null; i++) {
                            Thread.sleep(100);
                            for (java.util.Enumeration<io.prometheus.client.Collector.MetricFamilySamples> e = CollectorRegistry.defaultRegistry.metricFamilySamples(); e.hasMoreElements(); ) {
                                for (io.prometheus.client.Collector.MetricFamilySamples.Sample s : e.nextElement().samples) {
                                    if (s.name.equals("cache_hit_total") && s.labelValues.get(0).equals("holder-users")) {
                                        hits = s.value;
                                    }
                                    if (s.name.equals("cache_miss_total") && s.labelValues.get(0).equals("holder-users")) {
                                        misses = s.value;
                                    }
                                }
                            }
                        }
                        assertThat(hits).isEqualTo(1.0);
                        assertThat(misses).isEqualTo(1.0);
                    });
        } finally {
            System.setProperty("user.dir", userDir);
        }
    }
}
