package cn.com.belrezo.ext.autoconfigure.dbexec;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.codec.ServerSentEvent;

import java.io.File;
import java.time.Duration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class DbExecTest {

    @Test
    void execStreamsTheOutputOfAKnownCommandOnly() {
        ExecMvcEndpoint endpoint = new ExecMvcEndpoint();
        ServerSentEvent<String> first = endpoint.invoke("jstat_class").blockFirst(Duration.ofSeconds(20));
        assertThat(first.data()).contains("execReuslt").contains("Loaded");
        assertThatThrownBy(() -> endpoint.invoke("rm -rf /")).hasMessageContaining("commandKey");
    }

    @Test
    void autoConfigurationRegistersOnlyExposedEndpointsAndTheProfilerNeedsItsScriptAndAKnownEvent() throws Exception {
        WebApplicationContextRunner runner = new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ExecAutoConfiguration.class))
                .withPropertyValues("talrevex.ext.exec.async-profiler-command=/nonexistent/profiler.sh");
        runner.run(context -> assertThat(context).doesNotHaveBean(ExecMvcEndpoint.class).doesNotHaveBean(AsyncProfilerEndpoint.class));
        runner = runner.withPropertyValues("management.endpoints.web.exposure.include=dbexec,async-profiler");
        runner.run(context -> {
            assertThat(context).hasSingleBean(ExecMvcEndpoint.class);
            assertThatThrownBy(() -> context.getBean(AsyncProfilerEndpoint.class).invoke("cpu")).hasMessageContaining("async-profiler");
        });
        File script = File.createTempFile("profiler", ".sh");
        script.deleteOnExit();
        runner.withPropertyValues("talrevex.ext.exec.async-profiler-command=" + script).run(context -> {
            assertThatThrownBy(() -> context.getBean(AsyncProfilerEndpoint.class).invoke("nope")).hasMessageContaining("event");
            assertThat(context.getBean(AsyncProfilerEndpoint.class).invoke("cpu")).matches("/tmp/\\d+-cpu-profiler\\.html");
        });
    }
}
