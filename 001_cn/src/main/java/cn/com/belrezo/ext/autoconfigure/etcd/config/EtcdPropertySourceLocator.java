/*
 * Supplies Spring Cloud bootstrap with a composite property source, registered under
 * EtcdConstants.NAME, whose children are EtcdPropertySource instances backed by etcd. A context
 * path is built from the configured prefix and spring.application.name. An EtcdPropertySource is
 * created for that path, its init is called, and it is then added to the composite. An existing
 * composite of the same name is reused with its children cleared, so repeated locate calls replace
 * sources rather than append them.
 */
package cn.com.belrezo.ext.autoconfigure.etcd.config;

import com.coreos.jetcd.Client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.cloud.bootstrap.config.PropertySourceLocator;
import org.springframework.core.env.CompositePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * <p>
 * etcd加载类
 * </p>
 *
 */
public class EtcdPropertySourceLocator implements PropertySourceLocator {

    private final Client etcd;

    private final EtcdConfigProperties properties;

    public EtcdPropertySourceLocator(Client etcd, EtcdConfigProperties properties) {
        this.etcd = etcd;
        this.properties = properties;
    }

    @Override
    public PropertySource<?> locate(Environment environment) {
        if (environment instanceof ConfigurableEnvironment) {
            final ConfigurableEnvironment env = (ConfigurableEnvironment) environment;

            final List<String> contexts = new ArrayList<>();
            setupContext(contexts, properties.getPrefix(), env.getProperty(EtcdConstants.PROPERTY_SPRING_APPLICATION_NAME));

            CompositePropertySource composite;
            if (env.getPropertySources().contains(EtcdConstants.NAME)) {
                composite = (CompositePropertySource) env.getPropertySources().get(EtcdConstants.NAME);
                composite.getPropertySources().clear();
            } else {
                composite = new CompositePropertySource(EtcdConstants.NAME);
            }

            // CompositePropertySource gives precedence to sources added first, so reversing makes
            // the last-added context win; with the single context added here the order is
            // unchanged.
            Collections.reverse(contexts);
            for (String context : contexts) {
                EtcdPropertySource propertySource = new EtcdPropertySource(context, etcd, properties);
                propertySource.init();
                composite.addPropertySource(propertySource);
            }

            return composite;
        }
        return null;
    }

    private void setupContext(List<String> contexts, String prefix, String item) {
        // Example: prefix /config and application name demo give /config/demo, and the leading
        // separator is then stripped to config/demo.
        String ctx = prefix + EtcdConstants.PATH_SEPARATOR + item;
        if (ctx.startsWith(EtcdConstants.PATH_SEPARATOR)) {
            ctx = ctx.substring(1);
        }

        contexts.add(ctx);
    }

}
