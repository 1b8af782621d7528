/*
 * Binds `talrevex.security.*` settings into nested upload, CSRF and XSS groups, each created with
 * a default instance when the class is built.
 */
package cn.com.belrezo.ext.autoconfigure.security.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 安全策略
 *
 */
@ConfigurationProperties(prefix = "talrevex.security")
@Data
public class SecurityPolicyProperties {
    private Uploud upload = new Uploud();
    private Csrf csrf = new Csrf();
    private Xss xss = new Xss();
}
