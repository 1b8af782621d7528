/*
 * Binds environment properties under one prefix onto an existing object or JSON map with Spring
 * Boot's Binder, so relaxed and nested names work as they do in configuration properties. Every
 * call builds a fresh Binder over the environment's property sources.
 */
package cn.com.belrezo.ext.autoconfigure.core.utils;

import com.alibaba.fastjson.JSONObject;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.PropertySources;

/**
 * 依照SpringBoot方式的配置文件转换器
 *
 */
public class PropertyResolver {

    private final String prefix;

    private final PropertySources propertySources;

    public PropertyResolver(AbstractEnvironment environment, String prefix) {
        this.propertySources = environment.getPropertySources();
        this.prefix = prefix;
    }

    public void bindToJson(final JSONObject json) {
        new Binder(ConfigurationPropertySources.from(this.propertySources)).bind(this.prefix, Bindable.ofInstance(json));
    }
    public <T> T bindToConfig(final T config) {
        // The bind result is ignored. Fields with no matching property keep their current values,
        // and the same instance is returned for chaining.
        new Binder(ConfigurationPropertySources.from(this.propertySources)).bind(this.prefix, Bindable.ofInstance(config));
        return config;
    }

    /**
     * Binds into a new instance of the type; with nothing under the prefix it keeps its defaults.
     */
    public <T> T bindToConfig(final Class<T> type) {
        return bindToConfig(org.springframework.beans.BeanUtils.instantiateClass(type));
    }
}
