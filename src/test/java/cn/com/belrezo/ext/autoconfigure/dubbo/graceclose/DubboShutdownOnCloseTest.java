/*
 * Checks that Dubbo keeps running through Spring's ContextClosedEvent and is destroyed only when
 * the context itself closes under DubboGracefulCloseAutoConfiguration. The ApplicationModel is
 * kept in an AtomicReference so it can still be checked after run has returned and closed the
 * context.
 */
package cn.com.belrezo.ext.autoconfigure.dubbo.graceclose;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.apache.dubbo.config.spring.util.DubboBeanUtils;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Spring's close event leaves Dubbo running; the graceful close life-cycle runs Dubbo's shutdown.
 */
class DubboShutdownOnCloseTest {

    @Configuration
    @EnableDubbo
    static class Host {
    }

    @Test
    void dubboOutlivesTheCloseEventAndStopsWithTheLifeCycle() {
        AtomicReference<ApplicationModel> application = new AtomicReference<>();
        // A registry address of N/A and QoS turned off keep Dubbo from contacting a registry or
        // binding the QoS port.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(DubboGracefulCloseAutoConfiguration.class))
                .withUserConfiguration(Host.class)
                .withPropertyValues("dubbo.application.name=close-test", "dubbo.application.qos-enable=false", "dubbo.registry.address=N/A")
                .run(context -> {
                    application.set(DubboBeanUtils.getApplicationModel(context));
                    // The event is published by hand while the context stays open, so the check
                    // below sees only the event's effect.
                    context.publishEvent(new ContextClosedEvent(context.getSourceApplicationContext()));
                    assertThat(application.get().isDestroyed()).isFalse();
                });
        // run closes the context on return, and only that close destroys the model.
        assertThat(application.get().isDestroyed()).isTrue();
    }
}
