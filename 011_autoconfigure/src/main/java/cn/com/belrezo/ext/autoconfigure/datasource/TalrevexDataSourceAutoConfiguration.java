/*
 * Sets up unified pooled data sources and refreshes them when their configuration changes. A
 * Hikari post-processor sets a leak-detection threshold on each HikariDataSource bean after it is
 * initialized. An environment-change listener rebinds properties onto data source beans that
 * already exist, finding them through the same name normalization that
 * DataSourceBeanDefinitionRegistryPostProcessor used to register them. A nested configuration
 * registers the monitor and its endpoints, and starts the monitor thread once the main context
 * refreshed event arrives.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.utils.PropertyResolver;

import com.zaxxer.hikari.HikariDataSource;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNotOfRequiredTypeException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.AbstractEnvironment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 数据源自动配置，实现统一连接池功能，在bean的后置器中设置参数，并在配置变更时刷新数据源
 */
@Configuration
@ConditionalOnClass(DataSource.class)
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
public class TalrevexDataSourceAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TalrevexDataSourceAutoConfiguration.class);

    @Resource
    private ApplicationContext applicationContext;

    @Configuration
    @ConditionalOnClass(HikariDataSource.class)
    public static class HikariDataSourcePostProcessorConfiguration {
        @Bean
        public static SpecifiedBeanPostProcessor<HikariDataSource> hikariDataSourcePostProcessor() {
            return new SpecifiedBeanPostProcessor<HikariDataSource>() {
                @Override
                public Class<HikariDataSource> getBeanType() {
                    return HikariDataSource.class;
                }

                @Override
                public Object postProcessBeforeInitialization(HikariDataSource bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(HikariDataSource bean, String beanName) throws BeansException {
                    // 1000 * 60 * 2 = 120000 ms, so Hikari reports a connection as a possible leak
                    // once it has been out of the pool for more than two minutes.
                    bean.setLeakDetectionThreshold(1000 * 60 * 2);
                    return bean;
                }

                @Override
                public int getOrder() {
                    return -100;
                }
            };
        }
    }

    @EventListener(EnvironmentChangeEvent.class)
    public void onEvent(EnvironmentChangeEvent e) {
        // The trailing dot keeps keys such as "talrevex.datasourceX" from matching.
        String prefix = DataSourceBeanDefinitionRegistryPostProcessor.TALREVEX_DATA_SOURCE_CONFIG_PREFIX + ".";
        // A set, so a change to several keys of one data source (for example url and username)
        // triggers only one rebind.
        Set<String> dataSourceNamesNeedChange = new HashSet<>();
        for (String key : e.getKeys()) {
            if (key == null || !key.startsWith(prefix)) {
                continue;
            }
            String dataSourceName = key.substring(prefix.length());
            // The name is the segment after the prefix, e.g. "talrevex.datasource.order.url" gives
            // "order". A key with no further dot, such as "talrevex.datasource.order", makes indexOf
            // return -1 and throws here.
            dataSourceName = dataSourceName.substring(0, dataSourceName.indexOf('.'));
            dataSourceNamesNeedChange.add(dataSourceName);
        }
        for (String dataSourceName : dataSourceNamesNeedChange) {
            // Maps the configured name to the registered bean name, for example "order" becomes
            // "orderDataSource".
            String dataSourceBeanName = DataSourceBeanDefinitionRegistryPostProcessor.normalizationDataSourceName(dataSourceName);
            DataSource ds;
            try {
                // Only beans that already exist are refreshed. A data source name that first
                // appears at runtime is logged and skipped rather than created.
                ds = applicationContext.getBean(dataSourceBeanName, DataSource.class);
            } catch (NoSuchBeanDefinitionException noSuchBeanException) {
                logger.warn("refresh datasource 时找不到名为："+ dataSourceBeanName +"的bean，不支持运行时添加数据源，如需添加数据源，请重启", noSuchBeanException);
                continue;
            } catch (BeanNotOfRequiredTypeException notOfRequiredTypeException) {
                logger.warn("refresh datasource 时名为："+ dataSourceBeanName +"的bean不是DataSource类型，而是：" + notOfRequiredTypeException.getActualType().getName() + "类型，不支持refresh.", notOfRequiredTypeException);
                continue;
            }

            // The resolver is scoped to one data source, for example "talrevex.datasource.order",
            // and reads the environment as it is after the change. The cast requires the
            // environment to be an AbstractEnvironment.
            PropertyResolver resolver = new PropertyResolver((AbstractEnvironment) applicationContext.getEnvironment(), prefix + dataSourceName);
            TalrevexDataSourceProperties.DataSourcePropertiesInner props = resolver.bindToConfig(TalrevexDataSourceProperties.DataSourcePropertiesInner.class);
            // Hands the newly bound values, the bean name and the existing bean to bindProperties,
            // so the bean is updated in place instead of being replaced.
            props.bindProperties(dataSourceBeanName, ds);
        }
    }

    @Configuration
    @ConditionalOnClass({DataSource.class, AbstractRoutingDataSource.class})
    public static class TalrevexDataSourceMonitorAutoConfiguration {

        @Bean
        public TalrevexDataSourceMonitor _talrevexDataSourceMonitor() {
            return new TalrevexDataSourceMonitor();
        }

        @Bean
        public TalrevexDataSourceMonitorEndpoint talrevexDataSourceMonitorEndpoint() {
            return new TalrevexDataSourceMonitorEndpoint();
        }

        @Bean
        public TalrevexDataSourceEndpoint talrevexDataSourceEndpoint() {
            return new TalrevexDataSourceEndpoint();
        }

        @Bean
        public ApplicationListener talrevexDataSourceMonitor(final TalrevexDataSourceMonitor _talrevexDataSourceMonitor) {
            // The monitor thread starts only when a MainContextRefreshedEvent is published, and it
            // is given that event's context rather than the context that defines this bean.
            return new ApplicationListener<MainContextRefreshedEvent>() {
                @Override
                public void onApplicationEvent(MainContextRefreshedEvent mainContextRefreshedEvent) {
                    ApplicationContext context = mainContextRefreshedEvent.getApplicationContext();
                    _talrevexDataSourceMonitor.startMonitorThread(context);
                }
            };
        }
    }
}
