/*
 * Adds etcd-backed configuration to a Spring Boot environment once that environment has been
 * prepared. On each environment-prepared event it reads a comma-separated list of etcd URIs from
 * the environment, or reuses the last URIs it saw. It then builds a REST key-value client, asks a
 * property-source locator for etcd values, and appends the result to the environment.
 */
package cn.com.belrezo.ext.autoconfigure.config;

import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.RestEtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.data.etcd.config.EtcdPropertySourceLocator;
import cn.com.belrezo.ext.autoconfigure.data.etcd.properties.EtcdProperties;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.event.SmartApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

public class EtcdEnvironmentLoadListener implements SmartApplicationListener {

    private static final Logger logger = LoggerFactory.getLogger(EtcdEnvironmentLoadListener.class);

    /**
     * Static, so it is shared by every instance of this listener in the class loader; it keeps the
     * last non-blank URI string for later events whose environment lacks the property.
     */
    private static String cacheEtcdUri = null;

    @Override
    public boolean supportsEventType(Class<? extends ApplicationEvent> eventType) {
        // Accepts only environment-prepared events and their subclasses.
        return ApplicationEnvironmentPreparedEvent.class.isAssignableFrom(eventType);
    }

    @Override
    public boolean supportsSourceType(Class<?> aClass) {
        return true;
    }

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ApplicationEnvironmentPreparedEvent) {
            ConfigurableEnvironment configurableEnvironment = ((ApplicationEnvironmentPreparedEvent) event).getEnvironment();
            String uri = configurableEnvironment.getProperty("talrevex.cloud.etcd.uris");
            // fall back to the URIs seen in an earlier event when this environment has none
            if (StringUtils.isBlank(uri)) {
                uri = cacheEtcdUri;
            }
            if (!Strings.isNullOrEmpty(uri)) {
                cacheEtcdUri = uri;
                try {
                    EtcdProperties etcdConfigProperties = new EtcdProperties();
                    // The split does not trim, so "a, b" gives "a" and " b", with the space kept.
                    List<String> list = Splitter.on(",").splitToList(uri);
                    EtcdKVClientDelegate etcdClient = new RestEtcdKVClientDelegate(list);
                    EtcdPropertySourceLocator etcdPropertySourceLocator = new EtcdPropertySourceLocator
                            (etcdClient, etcdConfigProperties);
                    PropertySource<?> propertySource = etcdPropertySourceLocator.
                            locate(configurableEnvironment);

                    // Added last, so every existing source wins when a key is defined in both.
                    configurableEnvironment.getPropertySources().addLast(propertySource);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);

                }
            }
        }
    }
    @Override
    public int getOrder() {
        return 0;
    }
}
