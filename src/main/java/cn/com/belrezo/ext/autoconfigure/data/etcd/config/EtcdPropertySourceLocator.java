/*
 * Builds the etcd property source during bootstrap. It derives a context path from the configured
 * prefix and spring.application.name, creates an EtcdPropertySource for it, initializes it at once
 * and wraps it in a composite named "etcd". If the environment already holds that composite, the
 * composite is reused and emptied first, so a repeated locate replaces the earlier sources instead
 * of stacking them. Environments that are not configurable yield null.
 */
package cn.com.belrezo.ext.autoconfigure.data.etcd.config;

import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.properties.EtcdProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

public class EtcdPropertySourceLocator implements PropertySourceLocator {
    private final EtcdKVClientDelegate etcd;

    private final EtcdProperties properties;

    public EtcdPropertySourceLocator(EtcdKVClientDelegate etcd, EtcdProperties properties) {
        this.etcd = etcd;
        this.properties = properties;
    }

    @Override
    public PropertySource<?> locate(Environment environment) {
        if (environment instanceof ConfigurableEnvironment) {
            ConfigurableEnvironment env = (ConfigurableEnvironment) environment;

            List<String> contexts = new ArrayList<>();
            setupContext(
                    contexts,
                    properties.getPrefix(),
                    env.getProperty(EtcdConstants.PROPERTY_SPRING_APPLICATION_NAME));

            CompositePropertySource composite;

            if (env.getPropertySources().contains(EtcdConstants.NAME)) {
                composite = (CompositePropertySource) env.getPropertySources().get(EtcdConstants.NAME);
                composite.getPropertySources().clear();
            } else {
                composite = new CompositePropertySource(EtcdConstants.NAME);
            }

            // contexts holds a single entry here, so the reversal changes nothing. With more
            // entries, it would put the last-added context first, and CompositePropertySource
            // answers each key from the first source that has it.
            Collections.reverse(contexts);

            for (String context : contexts) {
                EtcdPropertySource propertySource = new EtcdPropertySource(context, etcd);
                // init runs before the source is added, so the composite never exposes an unloaded
                // source.
                propertySource.init();
                composite.addPropertySource(propertySource);
            }

            return composite;
        }

        return null;
    }

    private void setupContext(List<String> contexts, String prefix, String item) {
        // For example prefix "config" and name "demo" give "config/demo". A prefix of "/config" or
        // an empty prefix loses its leading slash, giving "config/demo" and "demo". A missing
        // application name is concatenated as "null".
        String ctx = prefix + EtcdConstants.PATH_SEPARATOR + item;

        if (ctx.startsWith(EtcdConstants.PATH_SEPARATOR)) {
            ctx = ctx.substring(1);
        }

        contexts.add(ctx);
    }
}
