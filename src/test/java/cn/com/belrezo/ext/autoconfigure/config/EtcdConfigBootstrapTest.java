/*
 * Checks against a running etcd that values read from etcd into the main environment are read
 * again when the context is prepared, so a change made between the two reads wins. The test seeds
 * a key, a listener overwrites it while the main environment is prepared, and the started context
 * must show the second value. The key prefix is deleted afterwards whatever the outcome.
 */
package cn.com.belrezo.ext.autoconfigure.config;

import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.RestEtcdKVClientDelegate;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Needs etcd on 127.0.0.1:2379 (Debian etcd-server).
 */
class EtcdConfigBootstrapTest {

    /**
     * The direct client that seeds the key and the talrevex.cloud.etcd.uris argument both use this
     * address, so the test and the application talk to the same etcd.
     */
    private static final String URI = "http://127.0.0.1:2379";

    @Configuration
    static class Host {
    }

    @Test
    void bootstrapInitializerReloadsTheEtcdSourceWhenTheContextIsPrepared() {
        EtcdKVClientDelegate etcd = new RestEtcdKVClientDelegate(Collections.singletonList(URI));
        // The key sits under /config/ plus the application name passed to the run, and the rest of
        // its path, order/timeout, is expected to surface as the property order.timeout.
        etcd.put("/config/etcd-bootstrap-test/order/timeout", "1");
        // in the main environment the load listener has read "1" by now; the value changes before the
        // context is prepared (the bootstrap environment, holding the "bootstrap" source, is left alone)
        ApplicationListener<ApplicationEnvironmentPreparedEvent> change = event -> {
            if (!event.getEnvironment().getPropertySources().contains("bootstrap")) {
                etcd.put("/config/etcd-bootstrap-test/order/timeout", "2");
            }
        };
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class)
                .web(WebApplicationType.NONE).listeners(change)
                .run("--spring.main.banner-mode=off", "--talrevex.cloud.etcd.uris=" + URI,
                        "--spring.application.name=etcd-bootstrap-test")) {
            assertThat(context.getEnvironment().getProperty("order.timeout")).isEqualTo("2");
        } finally {
            // Deleting in finally keeps a failed assertion from leaving the key behind for the
            // next run.
            etcd.deleteWithPrefix("/config/etcd-bootstrap-test/");
        }
    }
}
