package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.belrezo.ext.autoconfigure.core.TalrevexServerProperties;
import cn.com.belrezo.ext.autoconfigure.web.container.TomcatCustomizer;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.DispatcherServletAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(classes = TalrevexEmbeddedServletContainerAutoConfigurationTest.App.class,
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.tomcat.max-threads=16")
class TalrevexEmbeddedServletContainerAutoConfigurationTest {

    @Configuration
    @ImportAutoConfiguration({TalrevexEmbeddedServletContainerAutoConfiguration.class, WebMvcCspReportAutoConfiguration.class,
            ServletWebServerFactoryAutoConfiguration.class, DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class,
            PropertyPlaceholderAutoConfiguration.class})
    @RestController
    static class App {
        @PostMapping("/csp/report")
        String report() {
            return "reached the controller";
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    void cspReportIsTakenByTheFilterAndNeverReachesTheController() {
        assertThat(rest.postForObject("/csp/report", "{\"csp-report\":{}}", String.class)).isNull();
    }

    @Test
    void failFastFilterRejectsRequestsOnTheFailFastPoolOnly() throws Exception {
        FailFastFilter filter = new FailFastFilter();
        filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain());
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                filter.doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), new MockFilterChain());
            } catch (Throwable e) {
                thrown.set(e);
            }
        }, "HttpFailFastThread-1");
        thread.start();
        thread.join();
        assertThat(thrown.get()).isInstanceOf(RejectedExecutionException.class);
    }

    @Autowired
    private ServletWebServerApplicationContext context;

    @Test
    void undertowRunsRequestsOnAPoolOfTheWorkerThreadsTakenFromTomcats() {
        Executor executor = ((UndertowServletWebServer) context.getWebServer()).getDeploymentManager().getDeployment().getDeploymentInfo().getExecutor();
        assertThat(((ThreadPoolExecutor) executor).getMaximumPoolSize()).isEqualTo(16);
    }

    @Test
    void tomcatCustomizerGivesTheConnectorAMonitoredPool() throws Exception {
        TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory(0);
        TomcatCustomizer customizer = new TomcatCustomizer(new TalrevexServerProperties());
        customizer.customize(factory);
        TomcatWebServer server = (TomcatWebServer) factory.getWebServer();
        try {
            server.start();
            assertThat(server.getTomcat().getConnector().getProtocolHandler().getExecutor())
                    .isInstanceOf(TomcatCustomizer.TomcatMonitorThreadPoolExecutor.class);
        } finally {
            server.stop();
            customizer.destroy();
        }
    }
}
