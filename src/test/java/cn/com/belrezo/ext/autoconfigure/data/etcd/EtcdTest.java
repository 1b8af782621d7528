package cn.com.belrezo.ext.autoconfigure.data.etcd;

import cn.com.belrezo.ext.autoconfigure.config.EtcdEnvironmentLoadListener;
import cn.com.belrezo.ext.autoconfigure.data.etcd.actuate.EtcdEndpoint;
import cn.com.belrezo.ext.autoconfigure.data.etcd.actuate.EtcdLastRefreshStateEndpoint;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.JetcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.RestEtcdKVClientDelegate;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.mock.env.MockEnvironment;

import java.util.Collections;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Needs etcd on 127.0.0.1:2379 (Debian etcd-server).
 */
class EtcdTest {

    private static final String URI = "http://127.0.0.1:2379";

    @Test
    void listenerLoadsKeysOfTheApplicationIntoTheEnvironment() {
        EtcdKVClientDelegate rest = new RestEtcdKVClientDelegate(Collections.singletonList(URI));
        rest.put("/config/etcd-test/db/url", "jdbc:h2:mem:x");
        MockEnvironment env = new MockEnvironment().withProperty("talrevex.cloud.etcd.uris", URI)
                .withProperty("spring.application.name", "etcd-test");
        new EtcdEnvironmentLoadListener().onApplicationEvent(
                new ApplicationEnvironmentPreparedEvent(new SpringApplication(), new String[0], env));
        assertThat(env.getProperty("db.url")).isEqualTo("jdbc:h2:mem:x");
        assertThat(new EtcdLastRefreshStateEndpoint().getEtcdLastRefreshState()).hasFieldOrPropertyWithValue("refreshState", true);
        rest.deleteWithPrefix("/config/etcd-test/");
        assertThat(rest.get("/config/etcd-test/db/url")).isNull();
    }

    @Test
    void autoConfigurationUsesJetcdForPrefixReadsAndTheEndpoint() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(EtcdAutoConfiguration.class))
                .withPropertyValues("talrevex.cloud.etcd.uris=" + URI, "management.endpoints.web.exposure.include=*")
                .run(context -> {
                    EtcdKVClientDelegate delegate = context.getBean(EtcdKVClientDelegate.class);
                    assertThat(delegate).isInstanceOf(JetcdKVClientDelegate.class);
                    delegate.put("/jetcd-test/a", "1");
                    delegate.put("/jetcd-test/b", "2");
                    Map<String, String> kvs = delegate.getWithPrefix("/jetcd-test/");
                    delegate.deleteWithPrefix("/jetcd-test/");
                    assertThat(kvs).containsEntry("/jetcd-test/a", "1").containsEntry("/jetcd-test/b", "2");
                    assertThat(delegate.getWithPrefix("/jetcd-test/")).isEmpty();
                    assertThat(context.getBean(EtcdEndpoint.class).invoke()).containsKey("members");
                });
    }
}
