/*
 * Starts an in-process ZooKeeper and checks that each entry under talrevex.hbase.extra.<name>
 * becomes an HBase Connection bean named after that key. The properties bind to HbaseProperties,
 * which the registrar reads to define one bean per entry.
 */
package cn.com.belrezo.ext.autoconfigure.data.hbase;

import org.apache.curator.test.TestingServer;
import org.apache.hadoop.hbase.client.Connection;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

class ExtraHbaseTest {

    @Configuration
    @ImportAutoConfiguration({ConfigurationPropertiesAutoConfiguration.class, HbaseProperties.class, ExtraHbaseImportBeanDefinitionRegistrar.class})
    static class Host {
    }

    @Test
    void registersOneConnectionPerExtraCluster() throws Exception {
        // The ZooKeeper server is closed by try-with-resources once the runner has finished.
        try (TestingServer zk = new TestingServer()) {
            // One key is written in kebab case and the other in camel case, and both bind, since
            // both beans must appear.
            new ApplicationContextRunner().withUserConfiguration(Host.class)
                    .withPropertyValues("talrevex.hbase.extra.logs.zk-quorum=" + zk.getConnectString(),
                            "talrevex.hbase.extra.audit.zkQuorum=" + zk.getConnectString())
                    .run(context -> {
                        assertThat(context.getBeanNamesForType(Connection.class)).containsExactlyInAnyOrder("logs", "audit");
                        Connection logs = context.getBean("logs", Connection.class);
                        // The entry's quorum reaches the connection's configuration under
                        // hbase.zookeeper.quorum.
                        assertThat(logs.getConfiguration().get("hbase.zookeeper.quorum")).isEqualTo(zk.getConnectString());
                        assertThat(logs.isClosed()).isFalse();
                    });
        }
    }
}
