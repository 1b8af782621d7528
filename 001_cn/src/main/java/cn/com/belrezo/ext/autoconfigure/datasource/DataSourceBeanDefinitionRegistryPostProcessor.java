/*
 * Turns properties under talrevex.datasource.<name> into data source bean definitions. Spring
 * calls setEnvironment when it creates this processor, before its post-processing callbacks run.
 * setEnvironment binds the names and then each name's settings into a map held in a field.
 * postProcessBeanDefinitionRegistry then asks each entry for a builder and registers the result
 * under a name ending in DataSource, skipping entries that return null. The runtime refresh
 * listener uses the same name normalization to find these beans again.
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

public class DataSourceBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {
    private static final Logger logger = LoggerFactory.getLogger(DataSourceBeanDefinitionRegistryPostProcessor.class);
    /**
     * Despite the name, this is a suffix appended to bean names; see normalizationDataSourceName.
     */
    private static final String DATA_SOURCE_NAME_PREFIX = "DataSource";// dataSource最后都要加上DataSource
    protected static final String TALREVEX_DATA_SOURCE_CONFIG_PREFIX = "talrevex.datasource";

    private TalrevexDataSourceProperties talrevexDataSourceProperties;
    private ConfigurableListableBeanFactory beanFactory;
    private Environment environment;

    /**
     * The properties were bound earlier in setEnvironment; null means no talrevex.datasource entries,
     * so no beans are added.
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        if(talrevexDataSourceProperties==null){
            return;
        }
        for (Map.Entry<String, TalrevexDataSourceProperties.DataSourcePropertiesInner> entry : talrevexDataSourceProperties.entrySet()) {
            String dataSourceName = entry.getKey();
            // For example, the key "order" becomes the bean "orderDataSource".
            String dataSourceBeanName = normalizationDataSourceName(dataSourceName);
            TalrevexDataSourceProperties.DataSourcePropertiesInner props = entry.getValue();
            BeanDefinitionBuilder bdb = props.initializeDataSourceBeanDefinitionBuilder();
            // Null means the entry is incomplete; it is logged and skipped rather than failing
            // startup.
            if(bdb==null){
                logger.info("[统一连接池]检测到此dataSource:[talrevex.datasource.{}]不完整的配置(缺少必需配置url/username/password)，忽略之",dataSourceName);
                continue;
            }
            BeanDefinition bd = bdb.getBeanDefinition();
            // Keys "order" and "orderDataSource" normalize to the same bean name, so the
            // registry's override rules then decide the outcome.
            registry.registerBeanDefinition(dataSourceBeanName, bd);
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    protected static String normalizationDataSourceName(String dataSourceName) {
        // Appends only when the suffix is missing, so "orderDataSource" stays as is and "order"
        // becomes "orderDataSource". The check is case-sensitive, so "orderdatasource" becomes
        // "orderdatasourceDataSource".
        if (!dataSourceName.endsWith(DATA_SOURCE_NAME_PREFIX)) {
            dataSourceName = dataSourceName + DATA_SOURCE_NAME_PREFIX;
        }
        return dataSourceName;
    }

    /**
     * Binds in two passes. The first pass only collects the names under talrevex.datasource. The
     * second binds each name's own subtree into a fresh inner object and replaces the map value.
     */
    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;

        // ①.读取公共配置
        PropertyResolver resolver = new PropertyResolver((AbstractEnvironment) environment, TALREVEX_DATA_SOURCE_CONFIG_PREFIX);
        TalrevexDataSourceProperties talrevexDataSourceProperties = new TalrevexDataSourceProperties();
        // This first bind covers the whole subtree, but only the resulting keys are used; the loop
        // below replaces the values.
        resolver.bindToConfig(talrevexDataSourceProperties);
        // With no keys under the prefix the field stays null, which
        // postProcessBeanDefinitionRegistry treats as nothing to register.
        if (talrevexDataSourceProperties.isEmpty()) {
            return;
        }

        // ②.读取每个key对应的dataSource配置
        for (String dataSourceName : talrevexDataSourceProperties.keySet()) {
            TalrevexDataSourceProperties.DataSourcePropertiesInner props = new TalrevexDataSourceProperties.DataSourcePropertiesInner();
            resolver = new PropertyResolver((AbstractEnvironment) environment, TALREVEX_DATA_SOURCE_CONFIG_PREFIX + "." + dataSourceName);
            resolver.bindToConfig(props);

            talrevexDataSourceProperties.put(dataSourceName, props);
        }

        // Assigned only after every entry is bound, so the field is either null or fully
        // populated.
        this.talrevexDataSourceProperties = talrevexDataSourceProperties;
    }
}
