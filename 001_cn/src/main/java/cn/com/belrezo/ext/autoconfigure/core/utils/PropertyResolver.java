package cn.com.belrezo.ext.autoconfigure.core.utils;

import com.alibaba.fastjson.JSONObject;

import org.springframework.boot.bind.PropertySourcesPropertyValues;
import org.springframework.boot.bind.RelaxedDataBinder;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.PropertySources;
import org.springframework.validation.DataBinder;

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

    /**
     * Binds every property under the prefix into the JSON object using relaxed names, so dashed,
     * camel-case and underscore keys all match.
     */
    public void bindToJson(final JSONObject json) {
        DataBinder binder = new RelaxedDataBinder(json, this.prefix);
        binder.bind(new PropertySourcesPropertyValues(this.propertySources));
    }
    /**
     * Returns the same instance that was passed in, after binding, so the call can be chained.
     */
    public <T> T bindToConfig(final T config) {
        DataBinder binder = new RelaxedDataBinder(config, this.prefix);
        binder.bind(new PropertySourcesPropertyValues(this.propertySources));
        return config;
    }
}
