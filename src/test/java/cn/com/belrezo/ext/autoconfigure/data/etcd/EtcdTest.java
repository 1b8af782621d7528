/*
 * Exercises the etcd auto-configuration against a running etcd. Keys under /config/ plus the
 * application name become environment properties; the delegate bean puts, reads and deletes by
 * prefix; and the actuator endpoints report the last refresh state and the cluster members. The
 * second test supplies its own jetcd Client bean and checks that the auto-configuration builds on
 * it rather than adding another client.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd;

import cn.com.belrezo.ext.autoconfigure.data.etcd.actuate.EtcdEndpoint;
import cn.com.belrezo.ext.autoconfigure.data.etcd.actuate.EtcdLastRefreshStateEndpoint;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.JetcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.RestEtcdKVClientDelegate;
import io.etcd.jetcd.Client;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

import java.util.Collections;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Needs etcd on 127.0.0.1:2379 (Debian etcd-server).
 */
class EtcdTest {

    private static final String URI = "http://127.0.0.1:2379";

    @Configuration
    @ImportAutoConfiguration(EtcdAutoConfiguration.class)
    static class Host {
    }

    @Test
    void applicationKeysReachTheEnvironmentAndTheClientReadsByPrefix() throws Exception {
        // The key is seeded through the REST delegate before the run, because the environment is
        // filled while the application starts.
        new RestEtcdKVClientDelegate(Collections.singletonList(URI)).put("/config/etcd-test/db/url", "jdbc:h2:mem:x");
        // All management endpoints are exposed so that the endpoint beans looked up below are
        // available.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE)
                .run("--talrevex.cloud.etcd.uris=" + URI, "--spring.application.name=etcd-test", "--management.endpoints.web.exposure.include=*")) {
            assertThat(context.getEnvironment().getProperty("db.url")).isEqualTo("jdbc:h2:mem:x");
            assertThat(context.getBean(EtcdLastRefreshStateEndpoint.class).getEtcdLastRefreshState())
                    .hasFieldOrPropertyWithValue("refreshState", true);
            EtcdKVClientDelegate delegate = context.getBean(EtcdKVClientDelegate.class);
            // With only the uris property set, the delegate bean is the jetcd-based one, not the
            // REST one used for seeding.
            assertThat(delegate).isInstanceOf(JetcdKVClientDelegate.class);
            // The seeded key is removed as soon as the environment has shown it, before the prefix
            // checks begin.
            delegate.deleteWithPrefix("/config/etcd-test/");
            delegate.put("/jetcd-test/a", "1");
            delegate.put("/jetcd-test/b", "2");
            // The map is taken before the delete, so it holds both entries, while the second read
            // after the delete must come back empty.
            Map<String, String> kvs = delegate.getWithPrefix("/jetcd-test/");
            delegate.deleteWithPrefix("/jetcd-test/");
            assertThat(kvs).containsEntry("/jetcd-test/a", "1").containsEntry("/jetcd-test/b", "2");
            assertThat(delegate.getWithPrefix("/jetcd-test/")).isEmpty();
            // The member list comes from the etcd cluster behind the delegate.
            assertThat(context.getBean(EtcdEndpoint.class).invoke()).containsKey("members");
        }
    }

    @Test
    void aClientOfTheApplicationItselfIsUsedByTheDelegateAndTheEndpoint() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(EtcdAutoConfiguration.class))
                .withBean(Client.class, () -> Client.builder().endpoints(URI).build())
                .withPropertyValues("management.endpoints.web.exposure.include=*")
                .run(context -> {
                    // A single Client bean shows that the auto-configuration did not create a
                    // second client next to the application's own.
                    assertThat(context).hasSingleBean(Client.class).hasSingleBean(EtcdEndpoint.class);
                    EtcdKVClientDelegate delegate = context.getBean(EtcdKVClientDelegate.class);
                    delegate.put("/own-client-test/a", "1");
                    assertThat(delegate.getWithPrefix("/own-client-test/")).containsEntry("/own-client-test/a", "1");
                    delegate.deleteWithPrefix("/own-client-test/");
                });
    }
}
