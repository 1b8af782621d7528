/*
 * Auto-configures the shared Apache HTTP clients when HttpClient is on the classpath, ordered
 * before Feign's Ribbon configuration. One of two nested configurations supplies the
 * HttpClientBuilder: Brave's tracing builder when present, the plain builder otherwise. The
 * primary apacheHttpClient bean finishes that builder with fixed timeouts, pool sizes from the
 * bound properties, the shared keep-alive rule, and a request executor that records connection
 * addresses into the calling thread's RpcContext. The async client is built separately and lazily
 * from its own properties. The remaining beans register interceptors, an AOP post-processor, a
 * RestTemplate customizer and an optional SSRE post-processor.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import brave.httpclient.TracingHttpClientBuilder;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.rpc.RpcContext;
import cn.com.belrezo.ext.autoconfigure.httpclient.ssre.SsreBeanPostProcessor;

import java.io.IOException;

import javax.annotation.Resource;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpException;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

/**
 * 自定义的httpclient和httpAsyncClient，支持Hystrix
 *
 */
@SuppressWarnings("ALL")
@Configuration
@ConditionalOnClass(HttpClient.class)
@AutoConfigureBefore(name = "org.springframework.cloud.openfeign.ribbon.FeignRibbonClientAutoConfiguration")
@EnableConfigurationProperties({TalrevexHttpClientProperties.class, TalrevexHttpAsyncClientProperties.class})
public class HttpClientAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientAutoConfiguration.class);

    // Bound through EnableConfigurationProperties above; gives the per-route and total pool sizes
    // of the synchronous client.
    @Resource
    private TalrevexHttpClientProperties talrevexHttpClientProperties;

    // Same role for the async client's pool sizes.
    @Resource
    private TalrevexHttpAsyncClientProperties talrevexHttpAsyncClientProperties;

    // Active only when Brave's TracingHttpClientBuilder is present. The configuration below uses
    // the opposite condition on the same class name, so exactly one httpClientBuilder bean exists.
    @Configuration
    @ConditionalOnClass(TracingHttpClientBuilder.class)
    public static class TalrevexTracingHttpClientBuilderConfiguration {

        /**
         * 定义HttpClientBuilder.
         *
         * @return TracingHttpClientBuilder
         */
        @Bean
        public HttpClientBuilder httpClientBuilder() {
            return TracingHttpClientBuilder.create();
        }
    }

    @Configuration
    @ConditionalOnMissingClass(value = "brave.httpclient.TracingHttpClientBuilder")
    public static class TalrevexHttpClientBuilderConfiguration {

        /**
         * 定义HttpClientBuilder.
         *
         * @return HttpClientBuilder
         */
        @Bean
        public HttpClientBuilder httpClientBuilder() {
            return HttpClientBuilder.create();
        }
    }

    /**
     * 单例的HttpClient。
     *
     * @return CloseableHttpClient
     */
    @Primary
    @Bean(name = "apacheHttpClient", destroyMethod = "close")
    public CloseableHttpClient apacheHttpClient(HttpClientBuilder httpClientBuilder) {
        // Timeouts are in milliseconds: 5 s to connect, 60 s of socket inactivity, and only 10 ms
        // to wait for a pooled connection, so a saturated pool fails fast instead of queueing.
        // Automatic retries are off, so a failed request is never resent by the client itself.
        return httpClientBuilder
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setConnectTimeout(5000)
                                .setSocketTimeout(60000)
                                .setConnectionRequestTimeout(10).build())
                .setMaxConnPerRoute(talrevexHttpClientProperties.getMaxConnPerRoute())
                .setMaxConnTotal(talrevexHttpClientProperties.getMaxConnTotal())
                .setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36")
                .disableAutomaticRetries()
                .disableCookieManagement()
                .useSystemProperties()
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .setRequestExecutor(new HttpRequestExecutor() {
                    @Override
                    public HttpResponse execute(HttpRequest request, HttpClientConnection conn, HttpContext context) throws IOException, HttpException {
                        // The executor runs on the calling thread for each request, so the
                        // RpcContext seen here is the caller's. Only IP-based connections expose
                        // addresses, and each is stored as host:port before the request is sent.
                        if (RpcContext.hasContext() && conn instanceof HttpInetConnection) {
                            // 记录本地连接的tcp
                            HttpInetConnection c = (HttpInetConnection) conn;
                            if (RpcContext.hasContext()) {
                                RpcContext rc = RpcContext.getContext();
                                rc.setLocalAddr(c.getLocalAddress().getHostAddress() + ":" + c.getLocalPort());
                                rc.setRemoteAddr(c.getRemoteAddress().getHostAddress() + ":" + c.getRemotePort());
                                // The debug line also needs a method on the context; without one,
                                // only the addresses are recorded.
                                if (logger.isDebugEnabled() && rc.getMethod() != null) {
                                    // 输出当前线程调用日志
                                    logger.debug("invoking {}.{}, {} -> {}",
                                            rc.getMethod().getDeclaringClass().getSimpleName(), rc.getMethod().getName(), rc.getLocalAddr(), rc.getRemoteAddr());
                                }
                            }
                        }
                        // Delegation happens whether or not a context exists, so the recording
                        // never changes the exchange itself.
                        return super.execute(request, conn, context);
                    }

                })
                .evictExpiredConnections()
                .build();

    }

    @Bean
    public HttpClientHeaderMethodInterceptor httpClientHeaderMethodInterceptor() {
        return new HttpClientHeaderMethodInterceptor();
    }

    @Bean
    public HttpClientHystrixMethodInterceptor httpClientHystrixMethodInterceptor() {
        return new HttpClientHystrixMethodInterceptor();
    }

    @Bean
    public HttpClientCloseMethodInterceptor httpClientCloseMethodInterceptor() {
        return new HttpClientCloseMethodInterceptor();
    }

    // Static, so Spring can create this post-processor without first building the enclosing
    // configuration and its injected fields. Post-processors must exist before the beans they
    // process.
    @Bean
    public static SpecifiedBeanPostProcessor httpClientAopPostProcessor() {
        return new HttpClientAopPostProcessor();
    }

    @Bean
    public RestTemplateCustomizer talrevexRestTemplateCustomizer() {
        return new TalrevexRestTemplateCustomizer();
    }

    /**
     * 配置启用ssre的httpClient。
     *
     * @return ssreBeanFactoryPostProcessor
     */
    @Bean
    @ConditionalOnProperty(value = "talrevex.security.ssre.enable", havingValue = "true", matchIfMissing = true)
    @ConditionalOnMissingBean
    public static SsreBeanPostProcessor ssreBeanFactoryPostProcessor() {
        // Registered unless talrevex.security.ssre.enable holds something other than true. A
        // missing property counts as enabled, and an existing SsreBeanPostProcessor bean
        // suppresses this one.
        return new SsreBeanPostProcessor();
    }

    /**
     * 异步http客户端。
     *
     *
     * @return CloseableHttpAsyncClient
     */
    @Lazy
    @ConditionalOnMissingBean(name = "httpAsyncClient")
    @Bean(name = "httpAsyncClient", destroyMethod = "close", initMethod = "start")
    public CloseableHttpAsyncClient httpAsyncClient() {

        // Built from its own HttpAsyncClientBuilder rather than the injected one, so it gets
        // neither tracing nor the address-recording executor. Redirects are disabled here. As a
        // lazy bean, it is created and started through initMethod only on first injection or
        // lookup.
        return HttpAsyncClientBuilder.create()
                .setDefaultRequestConfig(
                        RequestConfig.custom()
                                .setRedirectsEnabled(false)
                                .setConnectTimeout(5000)
                                .setSocketTimeout(60000)
                                .setConnectionRequestTimeout(10).build())
                .setMaxConnPerRoute(talrevexHttpAsyncClientProperties.getMaxConnPerRoute())
                .setMaxConnTotal(talrevexHttpAsyncClientProperties.getMaxConnTotal())
                .setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Safari/537.36")
                .disableCookieManagement()
                .useSystemProperties()
                .setKeepAliveStrategy(getKeepAliveStrategy())
                .build();

    }

    /**
     * 公用的连接存活策略，默认30秒。
     *
     * @return ConnectionKeepAliveStrategy
     */
    private ConnectionKeepAliveStrategy getKeepAliveStrategy() {
        return new DefaultConnectionKeepAliveStrategy() {
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // The default strategy reads the timeout of the response's Keep-Alive header and
                // returns -1 when there is none, meaning keep indefinitely. That case becomes
                // 30000 ms; an explicit header value is kept as given.
                long time = super.getKeepAliveDuration(response, context);
                if (time == -1) {
                    time = 30000;
                }
                return time;
            }

        };
    }

}
