/*
 * Loads every etcd key under one root into a flat map and serves those keys as Spring properties,
 * turning the slash-separated path after the root into a dotted name. init must run before any
 * lookup. It records success or failure on EtcdLastRefreshStateEndpoint and, when nothing was
 * loaded, falls back to the last non-empty map.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd.config;

import cn.com.belrezo.ext.autoconfigure.data.etcd.actuate.EtcdLastRefreshStateEndpoint;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.EnumerablePropertySource;

/**
 * Etcd {@link org.springframework.core.env.PropertySource}.
 */
public class EtcdPropertySource extends EnumerablePropertySource<EtcdKVClientDelegate> {
    private static final Logger log = LoggerFactory.getLogger(EtcdPropertySource.class);
    private Map<String, String> properties = new HashMap<>();

    private final String prefix;

    /**
     * Static, so the fallback is shared by every instance whatever its root. It holds the last
     * non-empty map loaded by any of them.
     */
    private static volatile Map<String, String> lastValidProperties = new HashMap<>();

    public EtcdPropertySource(String root, EtcdKVClientDelegate source) {
        super(root, source);
        // Normalizes the root to a leading and a trailing slash: both "config/app" and
        // "/config/app" give "/config/app/".
        this.prefix = root.startsWith("/") ? root + "/" : "/" + root + "/";
    }

    public void init() {
        try {
            Map<String, String> kvs = getSource().getWithPrefix(prefix);

            if (kvs.size() > 0) {
                process(kvs);
            }

            EtcdLastRefreshStateEndpoint.markSuccess();
        } catch (Exception e) {
            log.warn("Unable to init property source: " + getName(), e);
            EtcdLastRefreshStateEndpoint.markFail();
        }

        // An empty map results either from a failed fetch or from a root that has no keys. Both
        // cases take the fallback.
        if (properties.size() == 0) {
            // 本次未获取到配置,则继续使用上次成功的结果
            properties = lastValidProperties;
        } else {
            // A non-empty load replaces the shared fallback for all instances.
            lastValidProperties = properties;
        }
    }

    @Override
    @NotNull
    public String[] getPropertyNames() {
        return properties.keySet().toArray(new String[0]);
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    private void process(Map<String, String> kvs) {
        for (Map.Entry<String, String> kv : kvs.entrySet()) {
            String key = kv.getKey();
            String value = kv.getValue();

            // Strips the root and converts path separators, for example
            // "/config/app/spring/datasource/url" becomes "spring/datasource/url" and then
            // "spring.datasource.url".
            key = key.substring(prefix.length());

            properties.put(key.replace(EtcdConstants.PATH_SEPARATOR, EtcdConstants.PROPERTIES_SEPARATOR), value);
        }
    }
}
