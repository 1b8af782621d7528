/*
 * Health check used as Ribbon's IPing. It trusts Eureka status first and, only for an UP instance,
 * sends GET to "monitor/check" under the instance's home page URL. A failed request or a 5xx
 * response marks the server dead, while 404 and other codes leave it alive. One static HTTP client
 * with short timeouts serves every instance of this class, and destroy() closes it for all of
 * them.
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
 * 需要ping服务端提供http的接口/monitor/check, 正常返回状态码200
 */
public class RibbonPing extends AbstractLoadBalancerPing {

    private static final Logger logger = LoggerFactory.getLogger(RibbonPing.class);

    /**
     * Shared by all RibbonPing instances and built once at class load.
     */
    private static final CloseableHttpClient httpClient;

    static {
        // Casts the SLF4J factory to logback's LoggerContext, so this requires logback as the
        // binding; INFO suppresses the debug output of this class.
        if (SpringBootUtils.isJarInJarMode()) {
            //在jar in jar模式下把RibbonPing的日志级别设为INFO
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            ch.qos.logback.classic.Logger ribbonPingLog = loggerContext.getLogger(RibbonPing.class);
            ribbonPingLog.setLevel(Level.INFO);
        }

        // Uses 150 ms connect and read timeouts and 100 ms to lease a pooled connection, with one
        // connection per host and no retries, so a slow server quickly counts as dead.
        httpClient = HttpClientBuilder.create()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(150).setSocketTimeout(150).setConnectionRequestTimeout(100).build())
                .setMaxConnPerRoute(1)
                .setMaxConnTotal(1000)
                .setUserAgent("RibbonPing")
                .disableAutomaticRetries()
                .disableCookieManagement()
                .useSystemProperties()
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        long time = super.getKeepAliveDuration(response, context);
                        // The parent returns -1 when the response carries no Keep-Alive timeout;
                        // such connections are kept for 30 s instead of indefinitely.
                        if (time == -1) {
                            //30s
                            time = 30 * 1000L;
                        }
                        return time;
                    }
                })
                .build();
    }

    /**
     * Pings an DiscoveryEnabledServer to check if it is alive. The (default) implementation calls {@link InstanceInfo#getStatus()} to determine if the
     * instance is up or not. Note that the {@link InstanceInfo} that this ping looks for is set by the
     * {@link com.netflix.discovery.EurekaClient}. <p>
     * 先判断注册中心里面的status信息，为UP时再请求/monitor/check，请求失败或返回5xx则认为节点是down状态
     */
    @Override
    public boolean isAlive(Server server) {
        if (server == null) {
            return false;
        }
        // Servers not from discovery are reported alive without any check.
        if (!(server instanceof DiscoveryEnabledServer)) {
            return true;
        }
        boolean isAlive = true;
        final DiscoveryEnabledServer dServer = (DiscoveryEnabledServer) server;
        final InstanceInfo instanceInfo = dServer.getInstanceInfo();
        String appName = "undefined";
        if (instanceInfo != null) {
            InstanceInfo.InstanceStatus status = instanceInfo.getStatus();
            if (status != null) {
                // A null InstanceInfo or status leaves isAlive true, so the HTTP probe still runs.
                isAlive = status.equals(InstanceInfo.InstanceStatus.UP);
            }
            appName = instanceInfo.getAppName();
        }
        Throwable exception = null;
        String monitorCheckResult = null;
        if (isAlive) {
            // Appends a slash if needed, so a home page without a trailing slash still yields
            // ".../monitor/check".
            String monitorCheckUrl = dServer.getInstanceInfo().getHomePageUrl();
            if(!monitorCheckUrl.endsWith("/")){
                monitorCheckUrl += "/";
            }
            monitorCheckUrl += "monitor/check";
            HttpGet httpGet = new HttpGet(monitorCheckUrl);
            try {
                CloseableHttpResponse resp = httpClient.execute(httpGet);
                int statusCode = resp.getStatusLine().getStatusCode();

                monitorCheckResult = IOUtils.toString(resp.getEntity().getContent());

                resp.getEntity().getContent().close();
                // A missing endpoint is logged but treated as alive; status codes other than 404
                // and 5xx keep the value from Eureka, which is true here.
                if (statusCode == 404) {
                    //这里打日志提示没有监控检查地址
                    logger.error("server: {}({}) has no http endpoint /monitor/check, please setup,get help from here: http://wiki.example/pages/viewpage.action?pageId=5252873", dServer.getInstanceInfo().getAppName(), dServer.getHostPort());
                    //如果服务没有提供/monitor/check地址那么这里默认认为服务是alive的
                    isAlive = true;
                } else if (statusCode >= 500) {
                    isAlive = false;
                }
            } catch (MalformedURLException e) {
                logger.error(e.getMessage(), e);
                isAlive = false;
            } catch (Throwable e) {
                // Timeouts and connection errors land here; the exception is kept for the change
                // log below.
                isAlive = false;
                exception = e;
            }
        }

        //如果状态发生改变则打印日志
        if (server.isAlive() != isAlive) {
            // Logs only when the result differs from the server's current alive flag, so steady
            // state produces no output.
            String statusStr = isAlive ? "alive" : "dead";
            if (exception != null) {
                logger.info("[ping in ribbon] detect that {}[{}] is {}，exceptionClass:{}, errorMsg:{}", appName, server.getHostPort(), statusStr, exception.getClass().getName(), exception.getMessage());
            } else {
                logger.info("[ping in ribbon] detect that {}[{}] is {}, [/monitor/check] result:{}", appName, server.getHostPort(), statusStr, monitorCheckResult);
            }
        }
        return isAlive;
    }

    /**
     * The client config is not used; the timeouts come from the static client.
     */
    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        //do nothing
    }

    /**
     * Closes the static client, which stops pings for every RibbonPing instance in the JVM.
     */
    public void destroy() {
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.error("", e);
        }
    }
}
