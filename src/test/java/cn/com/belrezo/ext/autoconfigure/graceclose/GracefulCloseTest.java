/*
 * Tests two effects of the graceful close auto-configuration. The first starts and closes a
 * non-web application and checks that Tomcat facade recycling and fastjson safe mode were both set
 * to true. Both properties are cleared first so a value left by an earlier test cannot pass the
 * check. The second closes a servlet web context on another thread and, while the close is under
 * way, connects to its port.
 */
package cn.com.belrezo.ext.autoconfigure.graceclose;

import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class GracefulCloseTest {

    @Test
    void startTurnsOnFacadeRecyclingAndFastjsonSafeMode() {
        System.clearProperty("org.apache.catalina.connector.RECYCLE_FACADES");
        System.clearProperty("fastjson.parser.safeMode");
        new SpringApplicationBuilder(GracefulCloseTest.class).web(WebApplicationType.NONE).run().close();
        assertThat(System.getProperty("org.apache.catalina.connector.RECYCLE_FACADES")).isEqualTo("true");
        assertThat(System.getProperty("fastjson.parser.safeMode")).isEqualTo("true");
    }

    @Test
    void closeWaitsWhileTheWebServerStillAnswers() {
        new WebApplicationContextRunner(AnnotationConfigServletWebServerApplicationContext::new)
                .withConfiguration(AutoConfigurations.of(ServletWebServerFactoryAutoConfiguration.class, GracefulCloseAutoConfiguration.class))
                .withPropertyValues("server.port=0")
                .run(context -> {
                    int port = ((WebServerApplicationContext) context.getSourceApplicationContext()).getWebServer().getPort();
                    // Close runs on another thread so this one can still connect. Three seconds
                    // in, the server must still accept a connection, which shows close is waiting.
                    // closing.get() then waits for close to end and rethrows any failure.
                    CompletableFuture<Void> closing = CompletableFuture.runAsync(context::close);
                    Thread.sleep(3000);
                    new Socket("localhost", port).close();
                    closing.get();
                });
    }
}
