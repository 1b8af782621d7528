/*
 * Binds the CSRF switch; the check is off unless explicitly enabled.
 */
package cn.com.belrezo.ext.autoconfigure.security.config;

import lombok.Data;

/**
 * CSRF策略, talrevex.security.csrf.enable=true 开启
 */
@Data
public class Csrf {
    private Boolean enable = false;
}
