/*
 * Checks that the RPC monitor auto-configuration scans Feign client interfaces used by beans in
 * the test's package. It groups them by the application that serves them and publishes them
 * through two endpoints. The same host is started twice with different spring.application.name
 * values. Interfaces of the application itself must be left out of the results.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.endpoint.RpcConsumerEndpoint;
import cn.com.belrezo.ext.autoconfigure.monitor.rpc.remote.RemoteOrderService;
import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.endpoint.RpcMonitorEndpoint;
import cn.com.talrevex.boot.netflix.feign.AdvancedFeignClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class RpcMonitorTest {

    /**
     * Carries the annotation without a name, unlike RemoteOrderService whose package-level
     * annotation names order-service. It must never show up under another application.
     */
    @AdvancedFeignClient
    interface OwnService {
    }

    /**
     * required=false lets the context start even though no bean implements either interface; the
     * fields only give the scan injection points to find.
     */
    static class Consumer {
        @Autowired(required = false)
        RemoteOrderService remoteOrderService;
        @Autowired(required = false)
        OwnService ownService;
    }

    private ApplicationContextRunner host(String applicationName) {
        return new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RpcMonitorAutoConfiguration.class))
                .withPropertyValues("spring.application.name=" + applicationName)
                .withInitializer(c -> AutoConfigurationPackages.register((BeanDefinitionRegistry) c.getBeanFactory(), getClass().getPackage().getName()))
                .withBean(Consumer.class);
    }

    @Test
    void consumersOfOtherApplicationsAreScannedAndServed() {
        // the Feign and the Dubbo scan both leave out the interfaces of the application itself
        host("order-service").run(context -> assertThat(context.getBean(RpcConsumerEndpoint.class).invoke()).doesNotContainKey("order-service"));
        // Named rpc-test, the host consumes order-service. OwnService, which names no application,
        // must not add a key of its own.
        host("rpc-test").run(context -> {
                    assertThat(context.getBean(RpcConsumerEndpoint.class).invoke())
                            .containsOnlyKeys("order-service")
                            .containsEntry("order-service", java.util.Collections.singleton(RemoteOrderService.class.getName()));
                    // invoke with an application name returns a map keyed by that name, holding
                    // the interface names found for it.
                    assertThat(context.getBean(RpcMonitorEndpoint.class).invoke("order-service").get("order-service"))
                            .containsExactly(RemoteOrderService.class.getName());
                });
    }
}
