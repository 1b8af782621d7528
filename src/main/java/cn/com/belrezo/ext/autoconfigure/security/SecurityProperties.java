package cn.com.belrezo.ext.autoconfigure.security;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the security manager: talrevex.securitymanager.whiteShellList is a comma separated
 * list of commands that may be executed besides the built-in ones.
 */
@Data
@ConfigurationProperties(prefix = "talrevex.securitymanager")
public class SecurityProperties {
    /**
     * Unset leaves null, and init then adds no extra entries. Entries are split on commas and not
     * trimmed.
     */
    private String whiteShellList;
}
