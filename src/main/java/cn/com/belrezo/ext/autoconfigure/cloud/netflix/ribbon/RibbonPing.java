/*
 * Decides whether a Ribbon server is alive from its discovery status and an HTTP GET to its
 * monitor/check path. All instances share one static Apache HttpClient with short timeouts, built
 * when the class loads. isAlive first accepts a non-UP registry status as dead, then probes the
 * endpoint and counts any response below 500 as alive. It logs only when the result differs from
 * the server's current alive flag.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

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

public class RibbonPing extends AbstractLoadBalancerPing {

    private static final Logger logger = LoggerFactory.getLogger(RibbonPing.class);

    private static final CloseableHttpClient httpClient;

    static {
        // 在jar in jar模式下，将本类的日志级别设为INFO
        if (SpringBootUtils.isJarInJarMode()) {
            // In jar-in-jar mode this class's logger is set to INFO; the cast assumes Logback is
            // the SLF4J backend.
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.getLogger(RibbonPing.class).setLevel(Level.INFO);
        }
        // Short limits keep a ping round quick: 150 ms to connect and to read, and 100 ms to get a
        // pooled connection. One connection per route means concurrent pings to the same host and
        // port queue for it. Retries, redirects and cookies are off, so a 3xx status is itself the
        // answer.
        httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(150).setSocketTimeout(150)
                        .setConnectionRequestTimeout(100).build())
                .setMaxConnPerRoute(1)
                .setMaxConnTotal(1000)
                .evictExpiredConnections()
                .setUserAgent("RibbonPing")
                .disableAutomaticRetries()
                .disableCookieManagement()
                .useSystemProperties()
                .disableRedirectHandling()
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, final HttpContext context) {
                        long time = super.getKeepAliveDuration(response, context);
                        // The default strategy returns -1 when the response has no Keep-Alive
                        // timeout; such connections are then kept for 30000 ms.
                        if (time == -1) {
                            time = 30000;
                        }
                        return time;
                    }
                })
                .build();
    }

    /**
     * 对{@link DiscoveryEnabledServer}，根据注册状态以及实例的{@code monitor/check}接口判断服务是否存活。
     *
     * @param server 服务对象
     * @return 是否存活
     */
    @Override
    public boolean isAlive(Server server) {
        if (server == null) {
            return false;
        }
        if (!(server instanceof DiscoveryEnabledServer)) {
            // Servers without discovery metadata are not probed and are always reported alive.
            return true;
        }
        boolean isAlive = true;
        DiscoveryEnabledServer dServer = (DiscoveryEnabledServer) server;
        InstanceInfo instanceInfo = dServer.getInstanceInfo();
        String appName = "undefined";
        if (instanceInfo != null) {
            InstanceInfo.InstanceStatus status = instanceInfo.getStatus();
            if (status != null) {
                // Any status other than UP, such as DOWN, marks the server dead and skips the HTTP
                // probe.
                isAlive = status.equals(InstanceInfo.InstanceStatus.UP);
            }
            appName = instanceInfo.getAppName();
        }
        Throwable exception = null;
        String monitorCheckResult = null;
        if (isAlive) { // 如果 状态是UP，即此时该实例没有停机，可以做进一步检查
            // 如果 状态是null,即这个注册实例，没有状态，可以做进一步检查
            String monitorCheckUrl = dServer.getInstanceInfo().getHomePageUrl();
            if (StringUtils.isBlank(monitorCheckUrl)) {
                monitorCheckUrl = "http://" + dServer.getInstanceInfo().getIPAddr() + ":"
                        + dServer.getInstanceInfo().getPort() + "/";
            }
            if (!monitorCheckUrl.endsWith("/")) {
                monitorCheckUrl = monitorCheckUrl + "/";
            }
            monitorCheckUrl = monitorCheckUrl + "monitor/check";
            HttpGet httpGet = new HttpGet(monitorCheckUrl);
            try (CloseableHttpResponse resp = httpClient.execute(httpGet)) {
                int statusCode = resp.getStatusLine().getStatusCode();
                // The body is read only for the change log below, which shows its first 50
                // characters.
                monitorCheckResult = IOUtils.toString(resp.getEntity().getContent());
                if (statusCode == 404) {
                    // 不存在对应接口，认为存活。
                    logger.error("server: {}({}) has no http endpoint /monitor/check, please setup," +
                                    "get help from here: http://docs.example/pages/viewpage.action?pageId=5252873",
                            dServer.getInstanceInfo().getAppName(), dServer.getHostPort());
                    isAlive = true;
                } else if (statusCode < 500) {
                    isAlive = true;
                } else {
                    isAlive = false;
                }
            } catch (MalformedURLException e) {
                logger.error(e.getMessage(), e);
                // URL不合法，无法检查是否可联通
                isAlive = false;
            } catch (Throwable e) {
                // httpClient超时等异常，错误消息到时候会打印出来，方便排查
                isAlive = false;
                // Kept so that the change log can show the exception's class and message instead
                // of a response body.
                exception = e;
            }
        }

        // 存活状态发生变化时打印日志。
        if (server.isAlive() != isAlive) {
            // Logged only on a change. For example, a server currently flagged alive that now
            // times out gets one line with the exception, and later identical results log nothing.
            String statusStr = isAlive ? "alive" : "dead";
            if (exception != null) {
                logger.info("[ping in ribbon] detect that {}[{}] is {}，exceptionClass:{}, errorMsg:{}",
                        appName, server.getHostPort(), statusStr,
                        exception.getClass().getName(), exception.getMessage());
            } else {
                logger.info("[ping in ribbon] detect that {}[{}] is {}, [/monitor/check] result:{}",
                        appName, server.getHostPort(), statusStr, StringUtils.substring(monitorCheckResult, 0, 50));
            }
        }
        return isAlive;
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
    }

    /**
     * Closes the static client shared by every RibbonPing, so later pings from any instance fail
     * and are reported dead.
     */
    public void destroy() {
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("", e);
        }
    }
}
