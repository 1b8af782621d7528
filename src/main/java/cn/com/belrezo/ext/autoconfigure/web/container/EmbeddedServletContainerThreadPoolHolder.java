/*
 * Records, once the embedded web server has started, which servlet container runs and, for Tomcat,
 * its request executor. They are kept in static fields other code can read without a bean
 * reference. The server is recognised by class name, so Jetty and Undertow classes are never
 * referenced here, and Tomcat classes are touched only through the nested TomcatPool. Until a
 * matching event arrives both getters return null.
 */
package cn.com.belrezo.ext.autoconfigure.web.container;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationListener;

/**
 * Holds the request thread pool of the embedded servlet container, taken when the web server has
 * started. Only Tomcat's pool is a ThreadPoolExecutor; for other containers the pool stays null.
 */
public class EmbeddedServletContainerThreadPoolHolder implements ApplicationListener<WebServerInitializedEvent> {

    public enum ServletContainerType {
        TOMCAT, JETTY, UNDERTOW
    }

    private static volatile ThreadPoolExecutor servletContainerThreadPool;

    private static volatile ServletContainerType servletContainerType;

    public static ThreadPoolExecutor getServletContainerThreadPool() {
        return servletContainerThreadPool;
    }

    public static ServletContainerType getServletContainerType() {
        return servletContainerType;
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        WebServer webServer = event.getWebServer();
        // Comparing class names instead of instanceof keeps this class loadable when a container's
        // classes are not on the classpath.
        String className = webServer.getClass().getName();
        if ("org.springframework.boot.web.embedded.tomcat.TomcatWebServer".equals(className)) {
            servletContainerType = ServletContainerType.TOMCAT;
            // If the executor is not a java.util.concurrent.ThreadPoolExecutor, the pool field
            // keeps its earlier value, null on the first start.
            Executor executor = TomcatPool.getExecutor(webServer);
            if (executor instanceof ThreadPoolExecutor) {
                servletContainerThreadPool = (ThreadPoolExecutor) executor;
            }
        } else if ("org.springframework.boot.web.embedded.jetty.JettyWebServer".equals(className)) {
            servletContainerType = ServletContainerType.JETTY;
        } else if ("org.springframework.boot.web.embedded.undertow.UndertowServletWebServer".equals(className)) {
            servletContainerType = ServletContainerType.UNDERTOW;
        }
    }

    /**
     * Kept apart so Tomcat classes are loaded only when Tomcat is the container.
     */
    private static class TomcatPool {
        /**
         * Reads the executor of the connector returned by Tomcat.getConnector, so other
         * connectors' pools are not seen.
         */
        static Executor getExecutor(WebServer webServer) {
            return ((org.springframework.boot.web.embedded.tomcat.TomcatWebServer) webServer).getTomcat()
                    .getConnector().getProtocolHandler().getExecutor();
        }
    }
}
