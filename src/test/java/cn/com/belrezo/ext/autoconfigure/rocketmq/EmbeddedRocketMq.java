/*
 * Runs a RocketMQ name server and one broker inside the test JVM until close. The constructor
 * starts the name server first, because the broker is configured with its address. It then starts
 * the broker and creates the requested topics on it. Finally it polls the name server for up to
 * about 30 seconds until routes for them exist. Callers read the address through getNameSrvAddr,
 * and close shuts the broker down before the name server.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * A RocketMQ name server and one broker in this JVM, on free localhost ports, storing under a temp
 * folder.
 */
class EmbeddedRocketMq implements AutoCloseable {

    private final NamesrvController namesrv;

    private final BrokerController broker;

    private final String nameSrvAddr;

    EmbeddedRocketMq(String... topics) throws Exception {
        // All config and store paths sit under one fresh temp directory, so separate instances
        // never share files.
        Path home = Files.createTempDirectory("rocketmq");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort());
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(home.resolve("kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(home.resolve("namesrv.properties").toString());
        namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        nameSrvAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("embedded");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(nameSrvAddr);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(freePort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(home.resolve("store").toString());
        storeConfig.setStorePathCommitLog(home.resolve("store/commitlog").toString());
        // Each commit-log file is 16 * 1024 * 1024 = 16777216 bytes.
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        storeConfig.setHaListenPort(freePort());
        broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        // initialize() reports failure by returning false, so that is turned into an exception
        // instead of starting a broker that failed to set up.
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
        for (String topic : topics) {
            // Each topic gets 2 read queues and 2 write queues, with perm value 6.
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 2, 2, 6));
        }
        // the broker's periodic registration (first one 10 s after start) brings the topics to the name server
        for (int i = 0; i < 300 && !routed(topics); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * True only when every requested topic and also TBW102 have route data on the name server.
     * With no topics, only TBW102 is checked.
     */
    private boolean routed(String... topics) {
        for (String topic : topics) {
            if (namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null) {
                return false;
            }
        }
        return namesrv.getRouteInfoManager().pickupTopicRouteData("TBW102") != null;
    }

    String getNameSrvAddr() {
        return nameSrvAddr;
    }

    /**
     * Binding port 0 makes the OS choose an unused port. The socket is closed on return so the
     * server can then bind that number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Override
    public void close() {
        // The broker stops first, while the name server it registers with is still up.
        broker.shutdown();
        namesrv.shutdown();
    }
}
