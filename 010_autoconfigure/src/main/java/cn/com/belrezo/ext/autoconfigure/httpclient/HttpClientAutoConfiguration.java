/*
 * Builds one shared Apache CloseableHttpClient bean, with fixed timeouts, pool limits and
 * keep-alive rules, when HttpClient is on the classpath. It also registers a Hystrix interceptor,
 * an AOP post processor, a RestTemplate customizer that points RestTemplates at this shared
 * client, and, unless turned off, an ssre post processor. The client's request executor copies the
 * local and remote socket addresses of each request into the current RpcContext, so code reading
 * that context can see which connection carried the call.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.httpclient.ssre.SsreBeanPostProcessor;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The ordering annotation makes sure these beans are defined before the named Feign Ribbon
 * auto-configuration is processed.
 */
@Configuration
@ConditionalOnClass(HttpClient.class)
@AutoConfigureBefore(name = "org.springframework.cloud.netflix.feign.ribbon.FeignRibbonClientAutoConfiguration")
public class HttpClientAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientAutoConfiguration.class);

    /**
     * Only the container closes this client, at context shutdown; TalrevexRestTemplateCustomizer
     * keeps RestTemplate from closing it earlier.
     */
    @Bean(name = "httpClient", destroyMethod = "close")
    public CloseableHttpClient httpClient() {
        // The timeouts are 5 s to connect and 60 s to read, but only 10 ms to lease a pooled
        // connection. So when all 100 connections to one route are busy, a request fails almost at
        // once instead of waiting.
        return HttpClientBuilder.create().
                setDefaultRequestConfig(
                        RequestConfig.custom().
                                setConnectTimeout(5000).
                                setSocketTimeout(60000).
                                setConnectionRequestTimeout(10).
                                build())
                .setMaxConnPerRoute(100)
                .setMaxConnTotal(5000)
                .setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36")
                .disableAutomaticRetries()//默认关闭重试
                .disableCookieManagement()//关闭cookie管理
                .useSystemProperties()//这么文档上说使用system.properties里配置的proxy等信息
                .setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        // The parent reads the server's Keep-Alive timeout in milliseconds and
                        // returns -1 when the header is absent. That -1 is replaced by 30000, so a
                        // response with timeout=5 keeps its connection for 5000 ms and one without
                        // the header keeps it for 30000 ms.
                        long time = super.getKeepAliveDuration(response, context);
                        if (time == -1) {
                            time = 30 * 1000;
                        }

                        return time;
                    }
                }).setRequestExecutor(new HttpRequestExecutor() {
                    @Override
                    public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context) throws IOException, HttpException {

                        if (RpcContext.hasContext() && conn instanceof HttpInetConnection) {
                            HttpInetConnection c = (HttpInetConnection) conn;

                            if (RpcContext.hasContext()) {
                                RpcContext rc = RpcContext.getContext();
                                rc.setLocalAddr(c.getLocalAddress().getHostAddress() + ":" + c.getLocalPort());
                                rc.setRemoteAddr(c.getRemoteAddress().getHostAddress() + ":" + c.getRemotePort());

                                if (logger.isDebugEnabled() && rc.getMethod() != null) {
                                    logger.debug("invoking {}.{}, {} -> {}",
                                            rc.getMethod().getDeclaringClass().getSimpleName(),
                                            rc.getMethod().getName(),
                                            rc.getLocalAddr(),
                                            rc.getRemoteAddr());
                                }

                            }
                        }

                        // The call always goes on to the standard executor, whether or not
                        // anything was recorded.
                        return super.execute(request, conn, context);
                    }
                }).build();
    }

    @Bean
    public HttpClientHystrixMethodInterceptor httpClientHystrixMethodInterceptor() {
        return new HttpClientHystrixMethodInterceptor();
    }

    /**
     * A static bean method lets the container create this post processor without first creating an
     * instance of this configuration class.
     */
    @Bean
    public static SpecifiedBeanPostProcessor httpClientAopPostProcessor() {
        return new HttpClientAopPostProcessor();
    }

    @Bean
    public RestTemplateCustomizer talrevexRestTemplateCustomizer() {
        return new TalrevexRestTemplateCustomizer();
    }

    /**
     * 添加对ssre的支持
     */
    @Bean
    @ConditionalOnProperty(name = "talrevex.security.ssre.enable", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean
    public static SsreBeanPostProcessor ssreBeanFactoryPostProcessor(){
        return new SsreBeanPostProcessor();
    }

}
