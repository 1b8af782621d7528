package cn.com.belrezo.ext.autoconfigure.dubbo.graceclose;

import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.dubbo.rpc.model.ApplicationModel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The graceful close lifecycle ends by running the Dubbo application's own shutdown hook.
 */
class DubboShutdownOnCloseTest {

    @AfterEach
    void reset() {
        DubboBootstrap.reset();
    }

    @Test
    void stopRunsTheShutdownHookOfTheDefaultDubboApplication() {
        ApplicationModel application = ApplicationModel.defaultModel();
        assertThat(application.getDeployer()).isNotNull();
        new GracefulCloseAutoConfiguration.GracefulCloseLifeCycle(0).stop();
        assertThat(application.isDestroyed()).isTrue();
    }
}
