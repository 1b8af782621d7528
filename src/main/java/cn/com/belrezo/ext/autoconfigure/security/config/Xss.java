package cn.com.belrezo.ext.autoconfigure.security.config;

import lombok.Data;

/**
 * XSS策略 (talrevex.security.xss)
 */
@Data
public class Xss {
}
