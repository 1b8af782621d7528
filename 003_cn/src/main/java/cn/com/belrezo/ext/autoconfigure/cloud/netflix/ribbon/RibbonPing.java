/*
 * Ribbon ping that judges a server alive from its discovery status and an HTTP GET to its
 * monitor/check path. A server that is not a DiscoveryEnabledServer is always reported alive. A
 * discovered server whose status is present and not UP is reported dead without a request. All
 * instances share one static HTTP client with short timeouts, built once when the class loads and
 * closed by destroy. When the computed result differs from the server's current alive flag, the
 * change is logged at info level.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.talrevex.boot.utils.RunEnvUtils;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractLoadBalancerPing;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义ribbon的ping类，通过调用服务的/monitor/check 判断服务是否存活
 */
public class RibbonPing extends AbstractLoadBalancerPing {
    private static final Logger logger = LoggerFactory.getLogger(RibbonPing.class);
    private static final CloseableHttpClient httpClient;

    static {
        // Inside a container the logger for this class is raised to INFO, so its debug output is
        // dropped there.
        if (RunEnvUtils.isRunInDocker()) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.getLogger(RibbonPing.class).setLevel(Level.INFO);
        }
        // Timeouts are tight: 150 ms to connect, 150 ms of socket inactivity and 100 ms to lease a
        // pooled connection. One connection per route makes concurrent pings to the same host wait
        // for that connection. Retries, cookies and redirects are off, so a redirect response is
        // judged by its own status code.
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(150).setSocketTimeout(150).setConnectionRequestTimeout(100).build()
        ).setMaxConnPerRoute(1).setMaxConnTotal(1000).evictExpiredConnections().setUserAgent("RibbonPing").disableAutomaticRetries().disableCookieManagement().useSystemProperties().disableRedirectHandling().setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                long time = super.getKeepAliveDuration(response, context);
                // -1 means the response gave no keep-alive timeout, and such connections are then
                // kept for 30 seconds.
                if (time == -1) {
                    // service without config is default 30 second.
                    time = 30 * 1000L;
                }
                return time;
            }
        }).build();
    }

    @Override
    public boolean isAlive(Server server) {
        if (server == null) {
            return false;
        }
        if (!(server instanceof DiscoveryEnabledServer)) {
            return true;
        }

        // Starts true so that a discovered server with no instance info or no status still gets
        // the HTTP check.
        boolean isAlive = true;
        DiscoveryEnabledServer dServer = (DiscoveryEnabledServer) server;

        InstanceInfo instanceInfo = dServer.getInstanceInfo();
        String appName = "undefined";
        if (instanceInfo != null) {
            InstanceInfo.InstanceStatus status = instanceInfo.getStatus();
            if (status != null) {
                // Any status other than UP, such as DOWN or OUT_OF_SERVICE, marks the server dead
                // and skips the HTTP request.
                isAlive = status.equals(InstanceInfo.InstanceStatus.UP);
            }
            appName = instanceInfo.getAppName();
        }

        Throwable exception = null;
        String monitorCheckResult = null;
        if (isAlive) {
            String monitorCheckUrl = dServer.getInstanceInfo().getHomePageUrl();
            // Without a home page URL, the address is built from the instance's IP and port.
            if (StringUtils.isBlank(monitorCheckUrl)) {
                monitorCheckUrl = "http://"
                        + dServer.getInstanceInfo().getIPAddr() + ":" + dServer.getInstanceInfo().getPort() + "/";
            }
            if (!monitorCheckUrl.endsWith("/")) {
                monitorCheckUrl += "/";
            }
            monitorCheckUrl += "monitor/check";

            HttpGet httpGet = new HttpGet(monitorCheckUrl);
            try (CloseableHttpResponse resp = httpClient.execute(httpGet)) {
                int statusCode = resp.getStatusLine().getStatusCode();
                monitorCheckResult = IOUtils.toString(resp.getEntity().getContent());
                // A missing endpoint is reported but not held against the server, which stays
                // alive.
                if (statusCode == 404) {
                    logger.error("server: {}({}) has no http endpoint /monitor/check, please setup,get help from here: http://wiki.example/pages/viewpage.action?pageId=5252873",
                            dServer.getInstanceInfo().getAppName(), dServer.getHostPort());
                    isAlive = true;
                } else if (statusCode >= 500) {
                    // Only 5xx responses mark the server dead; 2xx, 3xx and 4xx codes other than
                    // 404 leave it alive.
                    isAlive = false;
                }
            } catch (MalformedURLException e) {
                logger.error(e.getMessage(), e);
                isAlive = false;
            } catch (Throwable e) {
                // Timeouts, connection failures and other errors mark the server dead, and the
                // exception is kept only for the change log below.
                isAlive = false;
                exception = e;
            }
        }

        // Logs only when the result differs from the flag the server currently holds, so a steady
        // state produces no output; the logged response body is cut to 50 characters.
        if (server.isAlive() != isAlive) {
            String statusStr = isAlive ? "alive" : "dead";
            if (exception != null) {
                logger.info("[ping in ribbon] detect that {}[{}] is {}，exceptionClass:{}, errorMsg:{}", appName, server.getHostPort(), statusStr, exception.getClass().getName(), exception.getMessage());
            } else {
                logger.info("[ping in ribbon] detect that {}[{}] is {}, [/monitor/check] result:{}", appName, server.getHostPort(), statusStr, StringUtils.substring(monitorCheckResult, 0, 50));
            }
        }

        return isAlive;
    }

    /**
     * Client configuration is ignored, so the timeouts and the check path stay as fixed in this
     * class.
     */
    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
    }

    @Override
    public void destroy() {
        try {
            // The client is static, so closing it here affects every RibbonPing instance in the
            // class loader.
            httpClient.close();
        } catch (IOException e) {
            logger.error("", e);
        }
    }
}
