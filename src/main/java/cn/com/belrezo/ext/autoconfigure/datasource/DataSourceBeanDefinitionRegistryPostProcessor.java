/*
 * Registers one DataSource bean definition for each entry bound under talrevex.datasource.
 * setEnvironment runs first, as Aware callbacks do before registry post-processing. It binds the
 * "talrevex" subtree and keeps the result only when its datasource map is non-empty.
 * postProcessBeanDefinitionRegistry then builds a definition for each entry and registers it under
 * the normalized name. The refresh listener uses the same normalization to find these beans again.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import cn.com.belrezo.ext.autoconfigure.core.utils.PropertyResolver;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.core.env.Environment;

/**
 * 根据duiba.datasource配置注册统一连接池的DataSource bean定义
 */
public class DataSourceBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor,
        EnvironmentAware {
    private static final Logger logger = LoggerFactory.getLogger(DataSourceBeanDefinitionRegistryPostProcessor.class);

    private static final String DATA_SOURCE_NAME_PREFIX = "DataSource";

    /**
     * Protected so the refresh listener in the same package builds its key prefix from this same
     * value.
     */
    protected static final String TALREVEX_DATA_SOURCE_CONFIG_PREFIX = "talrevex.datasource";

    /**
     * duiba统一连接池配置
     */
    private TalrevexDataSourceProperties talrevexDataSourceProperties;

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // Stays null when no talrevex.datasource entries were bound in setEnvironment, so nothing is
        // registered.
        if (this.talrevexDataSourceProperties == null) {
            return;
        }

        for (Map.Entry<String, TalrevexDataSourceProperties.DataSourcePropertiesInner> entry : talrevexDataSourceProperties.getDatasource().entrySet()) {
            String dataSourceName = entry.getKey();
            String dataSourceBeanName = normalizationDataSourceName(dataSourceName);

            TalrevexDataSourceProperties.DataSourcePropertiesInner props = entry.getValue();
            BeanDefinitionBuilder bdb = props.initializeDataSourceBeanDefinitionBuilder(dataSourceName);
            if (bdb == null) {
                logger.info("[统一连接池]检测到此dataSource:[talrevex.datasource.{}]不完整的配置(缺少必需配置url)，忽略之", dataSourceName);
                continue;
            }
            BeanDefinition bd = bdb.getBeanDefinition();
            // Two keys that normalize alike, such as "order" and "orderDataSource", both map to
            // "orderDataSource". The registry then either overrides the first definition or
            // throws, depending on its bean-definition overriding setting.
            registry.registerBeanDefinition(dataSourceBeanName, bd);
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }

    /**
     * Appends the suffix only when it is missing, for example "order" becomes "orderDataSource"
     * and "orderDataSource" stays unchanged. The check is case-sensitive, so "orderdatasource"
     * becomes "orderdatasourceDataSource".
     */
    public static String normalizationDataSourceName(String dataSourceName) {
        if (!dataSourceName.endsWith(DATA_SOURCE_NAME_PREFIX)) {
            dataSourceName += DATA_SOURCE_NAME_PREFIX;
        }
        return dataSourceName;
    }

    @Override
    public void setEnvironment(Environment environment) {
        // Binds relative to "talrevex", so the keys of the datasource map are the names in
        // talrevex.datasource.<name>.* keys. The cast requires an AbstractEnvironment.
        PropertyResolver resolver = new PropertyResolver((AbstractEnvironment) environment, "talrevex");
        TalrevexDataSourceProperties talrevexDataSourceProperties = resolver.bindToConfig(TalrevexDataSourceProperties.class);
        if (talrevexDataSourceProperties.getDatasource().isEmpty()) {
            return;
        }

        this.talrevexDataSourceProperties = talrevexDataSourceProperties;
    }
}
