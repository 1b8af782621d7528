/*
 * Checks two start-up auto-configurations, each in its own ApplicationContextRunner context. The
 * first runs InitServerAutoConfiguration and ThreadPoolAutoConfiguration over the Host beans. It
 * expects the plain executor to come back as a TTL wrapper and the mocked DataSource to have been
 * asked for a connection during start-up. The second registers a mocked EchoService and publishes
 * Dubbo state events by hand, expecting $echo("OK") only after STARTED.
 */
package cn.com.belrezo.ext.autoconfigure.initserver;

import cn.com.belrezo.ext.autoconfigure.threadpool.ThreadPoolAutoConfiguration;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.apache.dubbo.common.deploy.DeployState;
import org.apache.dubbo.config.spring.context.event.DubboApplicationStateEvent;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.apache.dubbo.rpc.service.EchoService;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class InitServerTest {

    /**
     * Supplies the user beans that the auto-configured processors are expected to act on: one
     * DataSource and one unwrapped ExecutorService.
     */
    @Configuration
    static class Host {

        @Bean
        DataSource dataSource() throws Exception {
            DataSource dataSource = mock(DataSource.class);
            // getConnection returns a mocked Connection instead of Mockito's default null, so a
            // warm-up that opens a connection goes through; the first test verifies that call.
            when(dataSource.getConnection()).thenReturn(mock(Connection.class));
            return dataSource;
        }

        /**
         * shutdown runs when the runner closes the context, so the executor's worker thread ends
         * with the test.
         */
        @Bean(destroyMethod = "shutdown")
        ExecutorService plainExecutor() {
            return Executors.newSingleThreadExecutor();
        }
    }

    @Test
    void specifiedProcessorsWrapTheirBeansAndAsyncOnesWarmUpAfterRefresh() {
        // the wolf version comes from the jar's manifest, as in a host, so the start passes the check
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(InitServerAutoConfiguration.class, ThreadPoolAutoConfiguration.class))
                .withUserConfiguration(Host.class).withPropertyValues("server.port=0").run(context -> {
            // Checked first so that a failed start shows up as such, not as a missing bean in the
            // next assertion.
            assertThat(context).hasNotFailed();
            // The bean is looked up by its @Bean method name; isTtlWrapper is true only if the
            // object the context holds was replaced by a TTL wrapper.
            assertThat(TtlExecutors.isTtlWrapper(context.getBean("plainExecutor", ExecutorService.class))).isTrue();
            // verify needs the DataSource bean to still be the Mockito mock, and it passes only if
            // getConnection was called exactly once while the context started.
            verify(context.getBean(DataSource.class)).getConnection();
        });
    }

    @Test
    void dubboEchoServicesAreCalledOnceDubboHasStarted() {
        // Created outside the runner so the same instance is registered as the bean and later
        // verified.
        EchoService echoService = mock(EchoService.class);
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(InitDubboServerAutoConfiguration.class))
                .withBean("echoService", EchoService.class, () -> echoService)
                .run(context -> {
                    // the event only carries the application model; an instance made without its constructor is enough
                    ApplicationModel model = new ObjenesisStd().newInstance(ApplicationModel.class);
                    context.publishEvent(new DubboApplicationStateEvent(model, DeployState.STARTING));
                    // STARTING alone must not reach the echo service.
                    verify(echoService, never()).$echo("OK");
                    context.publishEvent(new DubboApplicationStateEvent(model, DeployState.STARTED));
                    // After STARTED the echo is expected exactly once, with the argument OK.
                    verify(echoService).$echo("OK");
                });
    }
}
