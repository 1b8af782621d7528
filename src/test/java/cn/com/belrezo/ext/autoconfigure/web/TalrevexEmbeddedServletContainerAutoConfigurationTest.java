/*
 * Boots a real Tomcat on a random port, limited to one request thread, with the Talrevex
 * servlet-container auto-configuration applied, and checks the executor it installs on the
 * connector. The first test holds that one thread with a three-second request, then sends a second
 * request half a second later. The second request must come back as status 500, and the first must
 * still finish with "done". The second test starts an Undertow host in a context runner and reads
 * the worker pool size back from its deployment.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.web.container.TomcatCustomizer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.web.embedded.EmbeddedWebServerFactoryCustomizerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServer;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A running Tomcat with one request thread: requests run on the monitored pool, and one that waits
 * in its queue is moved to the fail-fast pool and refused.
 */
@SpringBootTest(classes = TalrevexEmbeddedServletContainerAutoConfigurationTest.App.class,
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"server.tomcat.threads.max=1", "server.tomcat.threads.min-spare=1"})
class TalrevexEmbeddedServletContainerAutoConfigurationTest {

    // App is both the configuration the test boots and the controller that serves /slow.
    @Configuration
    @ImportAutoConfiguration({TalrevexEmbeddedServletContainerAutoConfiguration.class, ServletWebServerFactoryAutoConfiguration.class,
            EmbeddedWebServerFactoryCustomizerAutoConfiguration.class, DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class})
    @RestController
    static class App {
        @GetMapping("/slow")
        String slow() throws InterruptedException {
            // Three seconds keeps the single Tomcat thread busy long enough for the second request
            // to arrive while the first is still running.
            Thread.sleep(3000);
            return "done";
        }

        // the host's own Tomcat, so the configuration registers no Undertow or Jetty factory
        @Bean
        TomcatServletWebServerFactory tomcat() {
            return new TomcatServletWebServerFactory();
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private ServletWebServerApplicationContext context;

    @Test
    void requestRunsOnTheMonitoredPoolAndOneQueuedBehindItIsRefused() throws Exception {
        // The connector's executor must have been replaced by the monitored pool type from
        // TomcatCustomizer; Tomcat's own executor type fails this check.
        assertThat(((TomcatWebServer) context.getWebServer()).getTomcat().getConnector().getProtocolHandler().getExecutor())
                .isInstanceOf(TomcatCustomizer.TomcatMonitorThreadPoolExecutor.class);
        // Sends the first request on the common fork-join pool so that the test thread is free to
        // send the second one.
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> rest.getForObject("/slow", String.class));
        // Half a second gives the first request time to take the only thread; without the pause
        // the second request could take it instead, and the 500 would land on the wrong request.
        Thread.sleep(500);
        // With threads.max=1 the second request can only wait in the queue, so it goes to the
        // fail-fast pool and is refused, which the client sees as status 500.
        assertThat(rest.getForEntity("/slow", String.class).getStatusCodeValue()).isEqualTo(500);
        // get blocks until the slow request ends, showing that refusing the queued request did not
        // disturb the one already running.
        assertThat(first.get()).isEqualTo("done");
    }

    @Test
    void undertowRunsRequestsOnAPoolOfTheConfiguredWorkerThreads() {
        // No Tomcat factory bean is declared here, and the cast below expects an Undertow server;
        // server.port=0 binds any free port.
        new WebApplicationContextRunner(AnnotationConfigServletWebServerApplicationContext::new)
                .withConfiguration(AutoConfigurations.of(TalrevexEmbeddedServletContainerAutoConfiguration.class,
                        ServletWebServerFactoryAutoConfiguration.class, PropertyPlaceholderAutoConfiguration.class))
                .withPropertyValues("server.port=0", "server.undertow.worker-threads=16")
                .run(context -> assertThat(((ThreadPoolExecutor) ((UndertowServletWebServer) ((ServletWebServerApplicationContext)
                        context.getSourceApplicationContext()).getWebServer()).getDeploymentManager().getDeployment()
                        .getDeploymentInfo().getExecutor()).getMaximumPoolSize()).isEqualTo(16));
    }
}
