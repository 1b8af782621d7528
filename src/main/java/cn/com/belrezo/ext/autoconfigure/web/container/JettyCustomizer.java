/*
 * Sets up embedded Jetty for a graceful stop. A server customizer sets a 30-second stop timeout
 * and keeps the server instance. shutdownGracefully later stops that instance if it is still
 * running, and does nothing if no server was built.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import org.eclipse.jetty.server.Server;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;

/**
 * Lets Jetty finish the requests in progress, up to 30 seconds, when the server stops.
 */
public class JettyCustomizer extends SpecifiedEmbeddedServletContainerCustomizer<JettyServletWebServerFactory> {

    private volatile Server server;

    public JettyCustomizer() {
        super(JettyServletWebServerFactory.class);
    }

    @Override
    public void customizeSpecified(JettyServletWebServerFactory container) {
        container.addServerCustomizers(jettyServer -> {
            // 30000 ms is the time Jetty's stop waits for active requests before closing them.
            jettyServer.setStopTimeout(30000L);
            server = jettyServer;
        });
    }

    @Override
    public void shutdownGracefully() {
        Server jettyServer = server;
        if (jettyServer != null && jettyServer.isRunning()) {
            try {
                jettyServer.stop();
            } catch (Exception e) {
                logger.warn("jetty did not stop cleanly", e);
            }
        }
    }
}
