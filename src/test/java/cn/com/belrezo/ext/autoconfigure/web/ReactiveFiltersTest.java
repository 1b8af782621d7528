/*
 * Checks the WebFlux filters added by the CAT, monitor, service-group and perf-test
 * auto-configurations. The first test drives a runner-built host through its handler chain with
 * mock requests. The monitor paths answer, a request to App carries its group key and perf-test
 * scene into the exchange attribute App returns, and a CAT URL transaction appears under a root
 * opened around the run. The second test starts a real reactive server on a random port with a
 * tiny reject threshold: there a plain request gets 200 and a perf-test one gets 429. Both put the
 * empty perftest.properties marker on the class path through withPerfTestMarker.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.cat.CatAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestAutoConfiguration;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.HttpHandlerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.WebFluxAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ReactiveWebApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

/**
 * The reactive filters in a WebFlux host, each from the auto-configuration that registers it.
 */
class ReactiveFiltersTest {

    /**
     * JUnit gives each test a fresh directory, so each test's marker file lives apart.
     */
    @TempDir
    Path resources;

    @RestController
    static class App {
        /**
         * Returns the _loadBalancerKeyAttr exchange attribute as the body, which exposes what the
         * filters stored there.
         */
        @GetMapping("/users/{id}")
        Map<String, Object> user(ServerWebExchange exchange) {
            return exchange.getAttribute("_loadBalancerKeyAttr");
        }
    }

    /**
     * Builds the whole WebHttpHandler chain from the context, so filters and controllers run as
     * for a served request. block() waits until the response is done.
     */
    private static MockServerHttpResponse send(ApplicationContext context, MockServerHttpRequest request) {
        MockServerHttpResponse response = new MockServerHttpResponse();
        WebHttpHandlerBuilder.applicationContext(context).build().handle(request, response).block();
        return response;
    }

    /**
     * The parent is the test's loader, so the only thing added is the marker resource under
     * resources.
     */
    private URLClassLoader withPerfTestMarker() throws Exception {
        Files.createDirectories(resources.resolve("autoconfig"));
        Files.write(resources.resolve("autoconfig/perftest.properties"), new byte[0]);
        return new URLClassLoader(new URL[]{resources.toUri().toURL()}, getClass().getClassLoader());
    }

    @Test
    void filtersAnswerMarkAndRecordTheRequest() throws Exception {
        // Opened before the context runs, so the request's URL transaction is recorded as its
        // child.
        Transaction root = Cat.newTransaction("Test", "root");
        new ReactiveWebApplicationContextRunner()
                .withClassLoader(withPerfTestMarker())
                .withConfiguration(AutoConfigurations.of(WebFluxAutoConfiguration.class, CatAutoConfiguration.class,
                        WebMvcMonitorAutoConfiguration.class, ServiceGroupAutoConfiguration.class, PerfTestAutoConfiguration.class))
                .withPropertyValues("spring.application.name=reactive-app")
                .withBean(EtcdKVClientDelegate.class, () -> mock(EtcdKVClientDelegate.class))
                .withUserConfiguration(App.class)
                .run(context -> {
                    assertThat(send(context, MockServerHttpRequest.get("/monitor/check").build()).getBodyAsString().block())
                            .isEqualTo(ServerStatusHolder.isInService() ? "OK" : "OutOfService");
                    assertThat(send(context, MockServerHttpRequest.get("/monitor/feature").build()).getBodyAsString().block())
                            .contains("spring-boot=");
                    // The perf-test mark and scene come as query parameters and the group key as a
                    // header. The returned attribute map must hold both the key and
                    // perfTestSceneId.
                    assertThat(send(context, MockServerHttpRequest.get("/users/7?_talrevexPerf=true&_talrevexPerfSceneId=s1")
                            .header("_talrevexServiceGroupKey", "blue").build()).getBodyAsString().block())
                            .contains("\"_talrevexServiceGroupKey\":\"blue\"", "\"perfTestSceneId\":\"s1\"");
                });
        root.complete();
        // The name is the route pattern, not the concrete /users/7 path.
        assertThat(root.getChildren()).extracting(m -> m.getType() + "|" + m.getName()).contains("URL|/users/{id}");
    }

    /**
     * Server auto-configuration plus WebFlux and perf-test, with a mocked etcd client; App is
     * added next to it when the application starts.
     */
    @Configuration
    @ImportAutoConfiguration({ReactiveWebServerFactoryAutoConfiguration.class, HttpHandlerAutoConfiguration.class,
            WebFluxAutoConfiguration.class, PerfTestAutoConfiguration.class})
    static class Server {
        @Bean
        EtcdKVClientDelegate etcd() {
            return mock(EtcdKVClientDelegate.class);
        }
    }

    @Test
    void markedRequestIsRefusedWhileTheRequestPoolIsPastTheThreshold() throws Exception {
        // Port 0 picks a random port, which is read back from local.server.port.
        // eureka.client.enabled=false keeps the Eureka client off. A thread-threshold of 0.001 is
        // low enough that the request pool counts as past it at once.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Server.class, App.class)
                .resourceLoader(new DefaultResourceLoader(withPerfTestMarker())).web(WebApplicationType.REACTIVE)
                .run("--server.port=0", "--eureka.client.enabled=false", "--talrevex.perftest.reject.thread-threshold=0.001")) {
            WebClient client = WebClient.create("http://localhost:" + context.getEnvironment().getProperty("local.server.port"));
            // An unmarked request passes whatever the threshold is.
            assertThat(client.get().uri("/users/1").exchange().block().rawStatusCode()).isEqualTo(200);
            // The same path with _talrevexPerf=true is refused with 429 Too Many Requests.
            assertThat(client.get().uri("/users/1?_talrevexPerf=true").exchange().block().rawStatusCode()).isEqualTo(429);
        }
    }
}
