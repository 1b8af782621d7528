/*
 * Starts an in-process ZooKeeper and two Dubbo bootstraps once for all tests. The default
 * bootstrap exports the production probe service and a plain service and references probe; a
 * second bootstrap exports a perf-test probe instance carrying scene id scene1 and references
 * plain. Each provider answers with a pipe-separated report of its name, handler thread, the
 * caller's application attachment, the perf-test flag and the scene id, which the tests split and
 * check. Perf-test mode is set per thread through InternalPerfTestContext and must be reset
 * afterwards; stop tears down both bootstraps, the system properties and ZooKeeper.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;

import cn.com.belrezo.ext.autoconfigure.dubbo.cat.DubboCatAutoConfiguration;

import java.util.HashMap;
import java.util.Map;

import com.netflix.hystrix.strategy.HystrixPlugins;

import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Real Dubbo calls through a ZooKeeper registry, over the SPI-registered filters, routers and
 * dispatcher: one production provider, one perf-test instance of the same service, and a service
 * without perf-test support.
 */
class DubboCallTest {

    /**
     * Service interface shared by every provider and reference; its single method returns the
     * provider's report string.
     */
    public interface Probe {
        String probe();
    }

    /**
     * Forcing interface-level discovery, together with interface register mode on both
     * applications, makes providers register and be found per interface in ZooKeeper.
     */
    private static final String MIGRATION = "dubbo.application.service-discovery.migration";
    /**
     * Shortens Dubbo's graceful shutdown wait to 100 ms so stop does not stall the run.
     */
    private static final String SHUTDOWN_WAIT = "dubbo.service.shutdown.wait";

    /**
     * These fields are static because they are built once in the setup method and shared by every
     * test.
     */
    private static TestingServer zookeeper;
    private static ReferenceConfig<Probe> probe;
    private static ReferenceConfig<Probe> unsupported;
    private static DubboBootstrap perfTestInstance;

    /**
     * The report has five fields in this order: name, thread, application attachment, perf-test
     * flag and scene id; for example the perf-test instance answers in a perf call with a string
     * ending in |true|scene1.
     */
    private static Probe provider(String name) {
        return () -> name + "|" + Thread.currentThread().getName() + "|" + RpcContext.getContext().getAttachment("application")
                + "|" + InternalPerfTestContext.isCurrentInPerfTestMode() + "|" + InternalPerfTestContext.getCurrentSceneId();
    }

    /**
     * Parameters come as alternating keys and values, and an odd count would throw when
     * parameters[i + 1] is read.
     */
    private static ServiceConfig<Probe> service(Probe ref, ProtocolConfig protocol, String group, String... parameters) {
        ServiceConfig<Probe> service = new ServiceConfig<>();
        service.setInterface(Probe.class);
        service.setRef(ref);
        service.setProtocol(protocol);
        service.setGroup(group);
        Map<String, String> map = new HashMap<>();
        // For example, isPerfTestSupportted, true, talrevexNewPerfSceneId, scene1 becomes a map of
        // two entries.
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        service.setParameters(map);
        return service;
    }

    private static ReferenceConfig<Probe> reference(String group) {
        ReferenceConfig<Probe> reference = new ReferenceConfig<>();
        reference.setInterface(Probe.class);
        reference.setGroup(group);
        // check=false lets a reference be created before its provider is registered, and scope
        // remote forces a network call even though the provider is in the same JVM, so the
        // filters, routers and dispatcher take part.
        reference.setCheck(false);
        reference.setScope("remote");
        return reference;
    }

    private static int freePort() throws java.io.IOException {
        // Binding port 0 lets the OS choose a free port, which is released at once for Dubbo to
        // bind.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Drops Hystrix plug-ins that an earlier application context in this JVM left behind.
        HystrixPlugins.reset();
        // Drops the application context that an earlier test left for the filters to look up.
        MainApplicationContextHolder._setApplicationContext(null);
        // The true argument starts the server immediately.
        zookeeper = new TestingServer(true);
        System.setProperty(MIGRATION, "FORCE_INTERFACE");
        System.setProperty(SHUTDOWN_WAIT, "100");
        ApplicationConfig application = new ApplicationConfig("dubbo-call-test");
        application.setRegisterMode("interface");
        ProtocolConfig protocol = new ProtocolConfig("dubbo", freePort());
        // Only the production protocol uses talrevexDispatcher, and both services of the default
        // bootstrap are exported on it.
        protocol.setDispatcher("talrevexDispatcher");
        RegistryConfig registry = new RegistryConfig("zookeeper://" + zookeeper.getConnectString());
        // The plain reference is created here so the perf-test application can own it; its calls
        // therefore carry that application's name.
        unsupported = reference("plain");
        // newInstance gives a second, independent bootstrap, so two applications with their own
        // names and ports run in one JVM beside the default instance.
        perfTestInstance = DubboBootstrap.newInstance();
        ApplicationConfig perfTestApplication = new ApplicationConfig("dubbo-call-test-perf");
        perfTestApplication.setRegisterMode("interface");
        ProtocolConfig perfTestProtocol = new ProtocolConfig("dubbo", freePort());
        perfTestInstance.application(perfTestApplication).registry(registry).protocol(perfTestProtocol)
                .service(service(provider("perf-test instance"), perfTestProtocol, "probe", "isPerfTestSupportted", "true",
                        "talrevexNewPerfSceneId", "scene1"))
                .reference(unsupported).start();
        // This reference belongs to the default application, so its calls carry dubbo-call-test as
        // the caller.
        probe = reference("probe");
        DubboBootstrap.getInstance()
                .application(application)
                .registry(registry)
                .protocol(protocol)
                .service(service(provider("production"), protocol, "probe", "isPerfTestSupportted", "true"))
                .service(service(provider("plain"), protocol, "plain"))
                .reference(probe)
                .start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Clears any perf-test mark left on this thread before the bootstraps shut down.
        InternalPerfTestContext.markAsNormal();
        perfTestInstance.stop();
        DubboBootstrap.reset();
        System.clearProperty(MIGRATION);
        System.clearProperty(SHUTDOWN_WAIT);
        zookeeper.close();
    }

    @Test
    void plainCallsReachProductionWithTheCallerName() {
        // Five calls show that normal calls keep landing on production, not on the perf-test
        // instance that shares the probe group.
        for (int i = 0; i < 5; i++) {
            String[] answer = probe.get().probe().split("\\|");
            assertThat(answer[0]).isEqualTo("production");
            assertThat(answer[1]).startsWith("DubboServerHandler");
            assertThat(answer[2]).isEqualTo("dubbo-call-test");
            assertThat(answer[3]).isEqualTo("false");
        }
        // The plain service answers calls from the perf-test application, and its report carries
        // that caller's name.
        assertThat(unsupported.get().probe()).startsWith("plain|").contains("|dubbo-call-test-perf|");
    }

    @Test
    void perfTestCallsCarryTheMarkAndAreRefusedByServicesWithoutSupport() {
        InternalPerfTestContext.markAsPerfTest("scene1", false);
        try {
            // In perf-test mode the call reaches the instance exported with scene1, so the report
            // ends with the flag and that scene id.
            assertThat(probe.get().probe()).endsWith("|true|scene1");
            // The plain service was exported without isPerfTestSupportted, so a perf-test call to
            // it is refused with a message naming spring-boot-starter-perftest.
            assertThatThrownBy(() -> unsupported.get().probe()).isInstanceOf(RpcException.class)
                    .hasMessageContaining("spring-boot-starter-perftest");
        } finally {
            // Resetting in finally keeps later calls on this thread out of perf-test mode even
            // when an assertion fails.
            InternalPerfTestContext.markAsNormal();
        }
    }

    @Test
    void catHeartbeatReportsTheProviderThreadPool() {
        // One call first, so the provider thread pool the heartbeat reads is in use.
        probe.get().probe();
        // The heartbeat key names the active count and the pool maximum, and 200 is Dubbo's
        // default thread count for a provider pool.
        assertThat(new DubboCatAutoConfiguration.DubboThreadPoolWaterLevelHeartbeatExtenstion().getProperties())
                .hasKeySatisfying(new org.assertj.core.api.Condition<>(key -> key.startsWith("Dubbo-ActiveCount(") && key.contains("max:200"), "pool key"));
    }
}
