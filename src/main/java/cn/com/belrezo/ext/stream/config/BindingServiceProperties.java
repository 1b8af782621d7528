/*
 * Binds the spring.cloud.stream prefix and collects per-binding settings into a map keyed by
 * binding name.
 */
package cn.com.belrezo.ext.stream.config;

import java.util.Map;
import java.util.TreeMap;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream")
@Data
public class BindingServiceProperties {

    public static final String STREAM_PREFIX = "spring.cloud.stream";

    /**
     * Keys compare case-insensitively, so names that differ only in case share one entry.
     */
    private Map<String, BindingProperties> bindings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

}
