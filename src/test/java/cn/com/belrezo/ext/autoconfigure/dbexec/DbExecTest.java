package cn.com.belrezo.ext.autoconfigure.dbexec;

import org.junit.jupiter.api.Test;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.test.util.ReflectionTestUtils;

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
    void asyncProfilerNeedsTheProfilerAndAKnownEvent() throws Exception {
        AsyncProfilerEndpoint endpoint = new AsyncProfilerEndpoint();
        TalrevexExtExecProperties properties = new TalrevexExtExecProperties();
        ReflectionTestUtils.setField(endpoint, "talrevexExtExecProperties", properties);
        properties.setAsyncProfilerCommand("/nonexistent/profiler.sh");
        assertThatThrownBy(() -> endpoint.invoke("cpu")).hasMessageContaining("async-profiler");
        File script = File.createTempFile("profiler", ".sh");
        script.deleteOnExit();
        properties.setAsyncProfilerCommand(script.getPath());
        assertThatThrownBy(() -> endpoint.invoke("nope")).hasMessageContaining("event");
        assertThat(endpoint.invoke("cpu")).matches("/tmp/\\d+-cpu-profiler\\.html");
    }
}
