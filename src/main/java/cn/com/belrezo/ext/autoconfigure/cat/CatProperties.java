/*
 * Binds cat.enabled, which defaults to true. CatHandlerInterceptor reads it on every request, so a
 * changed value applies from the next request.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * cat 配置，cat.enabled=false 时关闭 cat 上报（可在运行时通过配置刷新切换）
 */
@ConfigurationProperties(prefix = "cat")
public class CatProperties {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
