package cn.com.talrevex;

import cn.com.talrevex.filter.QpsLimitProxy;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * QpsLimitProxy reads its limits from ZooKeeper; the test runs ZooKeeper's own server in-process.
 */
class QpsLimitProxyTest {

    @Test
    void limitsByAppUriFromZookeeperAndByConsumerOutsideTestMode() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        ZooKeeperServer zks = new ZooKeeperServer(dir, dir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 20);
        factory.startup(zks);
        String servers = "127.0.0.1:" + factory.getLocalPort();
        QpsLimitProxy proxy = null;
        try {
            ZkClient zk = new ZkClient(servers);
            zk.createPersistent("/QpsLimit/7", true);
            zk.writeData("/QpsLimit/7", "[{\"limitUri\":\"/limited\",\"qpsLimit\":1,\"finishTime\":"
                    + (System.currentTimeMillis() + 600000) + "}]");
            zk.close();

            proxy = new QpsLimitProxy(servers);
            assertThat(proxy.doLimit(request("/limited/a"), new MockHttpServletResponse(), null, 7L)).isFalse();
            assertThat(proxy.doLimit(request("/other"), new MockHttpServletResponse(), null, 7L)).isFalse();
            MockHttpServletResponse busy = new MockHttpServletResponse();
            assertThat(proxy.doLimit(request("/limited/a"), busy, null, 7L)).isTrue();
            assertThat(busy.getContentAsString()).contains("系统繁忙");

            zk = new ZkClient(servers);
            zk.writeData("/QpsLimit/7", "[{\"limitUri\":\"/closed\",\"qpsLimit\":0,\"finishTime\":"
                    + (System.currentTimeMillis() + 600000) + "}]");
            zk.writeData("/QpsLimit", "changed");
            zk.close();
            for (int i = 0; i < 50 && !proxy.doLimit(request("/closed"), new MockHttpServletResponse(), null, 7L); i++) {
                Thread.sleep(100);
            }
            for (int i = 0; i < 3; i++) {
                assertThat(proxy.doLimit(request("/limited/a"), new MockHttpServletResponse(), null, 7L)).isFalse();
            }

            proxy.setUserQpsLimit(1);
            assertThat(proxy.doLimit(request("/x"), new MockHttpServletResponse(), 42L, null)).isFalse();
            MockHttpServletRequest perf = request("/x");
            perf.setParameter("_talrevexPerf", "1");
            assertThat(proxy.doLimit(perf, new MockHttpServletResponse(), 42L, null)).isFalse();
            assertThat(proxy.doLimit(request("/x"), new MockHttpServletResponse(), 42L, null)).isTrue();
        } finally {
            if (proxy != null) {
                proxy.destroy();
            }
            factory.shutdown();
            zks.shutdown();
        }
    }

    private static MockHttpServletRequest request(String uri) {
        return new MockHttpServletRequest("GET", uri);
    }
}
