package cn.com.belrezo.ext.autoconfigure.web.login;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 登录配置
 */
@Data
@ConfigurationProperties(prefix = "talrevex.login")
public class BelreZoLoginProperties {
    /**
     * 未登录时跳转的登录页
     */
    private String loginPagePath = "/login";
}
