package cn.com.belrezo.ext.autoconfigure.graceclose;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class GracefulCloseTest {

    @Test
    void runListenerTurnsOnFacadeRecyclingAndFastjsonSafeMode() {
        new GracefulCloseRunListener(new SpringApplication(), new String[0]).starting();
        assertThat(System.getProperty("org.apache.catalina.connector.RECYCLE_FACADES")).isEqualTo("true");
        assertThat(System.getProperty("fastjson.parser.safeMode")).isEqualTo("true");
    }

    @Test
    void lifecycleHandsShutdownOnAfterItsWaitAndSkipsTheWaitUnderTests() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(GracefulCloseAutoConfiguration.class))
                .withPropertyValues("org.springframework.boot.test.context.SpringBootTestContextBootstrapper=true")
                .run(context -> {
                    GracefulCloseAutoConfiguration.GracefulCloseLifeCycle lifeCycle =
                            context.getBean(GracefulCloseAutoConfiguration.GracefulCloseLifeCycle.class);
                    assertThat(lifeCycle.isRunning()).isTrue();
                    CountDownLatch stopped = new CountDownLatch(1);
                    lifeCycle.stop(stopped::countDown);
                    assertThat(lifeCycle.isRunning()).isFalse();
                    assertThat(stopped.await(2, TimeUnit.SECONDS)).isTrue();
                });
    }
}
