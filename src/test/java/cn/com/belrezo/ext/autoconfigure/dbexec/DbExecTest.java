/*
 * Exercises ExecMvcEndpoint, which runs a command chosen by key and streams its output as
 * server-sent events, both when called directly and through an MVC request. It also covers the
 * auto-configuration, which registers that endpoint and AsyncProfilerEndpoint only when they are
 * exposed, and the profiler's checks that its script exists and that the event is a known one.
 */
package cn.com.belrezo.ext.autoconfigure.dbexec;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import java.io.File;
import java.time.Duration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class DbExecTest {

    @Test
    void execStreamsTheOutputOfAKnownCommandOnly() {
        ExecMvcEndpoint endpoint = new ExecMvcEndpoint();
        // jstat_class is a known command key; the first event must arrive within 20 seconds, and
        // its data carries the execReuslt field together with the command's output.
        ServerSentEvent<String> first = endpoint.invoke("jstat_class").blockFirst(Duration.ofSeconds(20));
        assertThat(first.data()).contains("execReuslt").contains("Loaded");
        // Text that is not a known key is refused before anything runs, with a message naming
        // commandKey.
        assertThatThrownBy(() -> endpoint.invoke("rm -rf /")).hasMessageContaining("commandKey");
    }

    @Test
    void execAnswersAnEventStreamRequest() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ExecMvcEndpoint())
                .setCustomHandlerMapping(() -> new RequestMappingHandlerMapping() {
                    @Override
                    protected boolean isHandler(Class<?> beanType) {
                        return beanType == ExecMvcEndpoint.class;
                    }
                }).build();
        // Asking for an event stream makes the handler run asynchronously, so the result is
        // awaited for up to 20000 ms before the body is read.
        MvcResult result = mvc.perform(get("/jstat_class").accept(MediaType.TEXT_EVENT_STREAM))
                .andExpect(status().isOk()).andExpect(request().asyncStarted()).andReturn();
        result.getAsyncResult(20000);
        assertThat(result.getResponse().getContentAsString()).contains("execReuslt");
    }

    @Test
    void autoConfigurationRegistersOnlyExposedEndpointsAndTheProfilerNeedsItsScriptAndAKnownEvent() throws Exception {
        WebApplicationContextRunner runner = new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ExecAutoConfiguration.class))
                .withPropertyValues("talrevex.ext.exec.async-profiler-command=/nonexistent/profiler.sh");
        // Without exposure neither endpoint bean is created.
        runner.run(context -> assertThat(context).doesNotHaveBean(ExecMvcEndpoint.class).doesNotHaveBean(AsyncProfilerEndpoint.class));
        runner = runner.withPropertyValues("management.endpoints.web.exposure.include=dbexec,async-profiler");
        runner.run(context -> {
            assertThat(context).hasSingleBean(ExecMvcEndpoint.class);
            // With the script missing, the profiler refuses to start, with a message mentioning
            // async-profiler.
            assertThatThrownBy(() -> context.getBean(AsyncProfilerEndpoint.class).invoke("cpu")).hasMessageContaining("async-profiler");
        });
        // An empty temporary file is enough to pass the script check, which leaves only event
        // validation: nope is rejected and cpu returns the path of an HTML report under /tmp.
        File script = File.createTempFile("profiler", ".sh");
        script.deleteOnExit();
        runner.withPropertyValues("talrevex.ext.exec.async-profiler-command=" + script).run(context -> {
            assertThatThrownBy(() -> context.getBean(AsyncProfilerEndpoint.class).invoke("nope")).hasMessageContaining("event");
            assertThat(context.getBean(AsyncProfilerEndpoint.class).invoke("cpu")).matches("/tmp/\\d+-cpu-profiler\\.html");
        });
    }
}
