/*
 * Binds two connection-pool limits for the shared synchronous HTTP client, with the same defaults
 * as the async client. Because it uses its own prefix, the two pools are configured separately.
 */
package cn.com.belrezo.ext.autoconfigure.httpclient;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 公用HttpClient的连接池配置
 */
@ConfigurationProperties(prefix = "talrevex.httpclient")
public class TalrevexHttpClientProperties {

    /**
     * 每个路由（host:port）的最大连接数
     */
    private int maxConnPerRoute = 100;

    /**
     * 总的最大连接数
     */
    private int maxConnTotal = 5000;

    public int getMaxConnPerRoute() {
        return maxConnPerRoute;
    }

    public void setMaxConnPerRoute(int maxConnPerRoute) {
        this.maxConnPerRoute = maxConnPerRoute;
    }

    public int getMaxConnTotal() {
        return maxConnTotal;
    }

    public void setMaxConnTotal(int maxConnTotal) {
        this.maxConnTotal = maxConnTotal;
    }
}
