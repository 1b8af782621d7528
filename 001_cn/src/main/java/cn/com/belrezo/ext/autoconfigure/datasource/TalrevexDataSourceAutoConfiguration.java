/*
 * Spring configuration that runs before Boot's own data source auto-configuration. It adds a
 * post-processor that applies fixed pool settings to each DBCP2 BasicDataSource after
 * initialization. It adds a listener that rebinds settings into existing data source beans when
 * environment keys under the data source prefix change. When routing data sources are also on the
 * classpath, it adds the pool monitor, its endpoint, and a listener that starts the monitor once
 * the main context is refreshed. Beans are found with the registry post-processor's name
 * normalization, so refreshes reach the beans it registered.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.core.utils.PropertyResolver;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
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

@Configuration
@ConditionalOnClass(javax.sql.DataSource.class)
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
public class TalrevexDataSourceAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceBeanDefinitionRegistryPostProcessor.class);

    @Resource
    private ApplicationContext applicationContext;

    @Configuration
    @ConditionalOnClass(BasicDataSource.class)
    public static class Dbcp2DataSourcePostProcessorConfiguration {

        @Bean
        public static SpecifiedBeanPostProcessor<BasicDataSource> basicDataSourcePostProcessor() {
            return new SpecifiedBeanPostProcessor<BasicDataSource>() {
                @Override
                public Class<BasicDataSource> getBeanType() {
                    return BasicDataSource.class;
                }

                @Override
                public Object postProcessBeforeInitialization(BasicDataSource bean, String beanName)
                    throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(BasicDataSource bean, String beanName)
                    throws BeansException {
                    // These four are set unconditionally and override configured values. Abandoned
                    // connections are removed on borrow and during maintenance and are logged.
                    // Borrow-time testing is off in favour of idle testing below.
                    bean.setRemoveAbandonedOnBorrow(true);
                    bean.setRemoveAbandonedOnMaintenance(true);
                    bean.setLogAbandoned(true);
                    bean.setTestOnBorrow(false);

                    // Only the value -1 is replaced, giving an eviction run every 90000 ms (90 s);
                    // any other configured interval is kept.
                    if (bean.getTimeBetweenEvictionRunsMillis() == -1L) {
                        bean.setTimeBetweenEvictionRunsMillis(90000L);
                    }

                    // Likewise a -1 wait, which in DBCP2 means waiting without limit, becomes 3000
                    // ms, so a borrow from an exhausted pool gives up after 3 s.
                    if (bean.getMaxWaitMillis() == -1L) {
                        bean.setMaxWaitMillis(3000L);
                    }

                    // Unlike the two above, this is always overwritten. Idle connections past this
                    // age become eligible for eviction, and idle ones are checked with the query
                    // below.
                    bean.setMinEvictableIdleTimeMillis(600000L);// 10 minutes
                    bean.setValidationQuery("/* ping */ SELECT 1");
                    bean.setTestWhileIdle(true);

                    return bean;
                }

                @Override
                public int getOrder() {
                    return -100;
                }
            };
        }

    }

    /**
     * Refreshes only data sources that already exist. A key like talrevex.datasource.order.maxTotal
     * gives the name "order". A key with no dot after the name makes indexOf return -1, and
     * substring then throws.
     */
    @EventListener(EnvironmentChangeEvent.class)
    public void onEvent(EnvironmentChangeEvent e) {
        String prefix = "talrevex.datasource.";
        // A set, so several changed keys of one source, such as order.maxTotal and order.minIdle,
        // cause a single rebind.
        Set<String> dataSourceNamesNeedChange = new HashSet<String>();
        for (String key : e.getKeys()) {
            if (key != null && key.startsWith(prefix)) {
                String dataSourceName = key.substring(prefix.length());
                // Keeps the text up to the first dot after the prefix, so
                // "talrevex.datasource.order.pool.maxTotal" also gives "order".
                dataSourceName = dataSourceName.substring(0, dataSourceName.indexOf('.'));
                dataSourceNamesNeedChange.add(dataSourceName);
            }
        }
        for (String dataSourceName : dataSourceNamesNeedChange) {
            String dataSourceBeanName = DataSourceBeanDefinitionRegistryPostProcessor.normalizationDataSourceName(dataSourceName);
            DataSource ds;
            try {
                // Looked up by both name and type; "order" is normalized to "orderDataSource" just
                // as at registration.
                ds = applicationContext.getBean(dataSourceBeanName, DataSource.class);
            } catch (NoSuchBeanDefinitionException e1) {
                logger.warn("refresh datasource 时找不到名为：" + dataSourceBeanName + "的bean，不支持运行时添加数据源，如需添加数据源，请重启", e1);
                continue;
            } catch (BeanNotOfRequiredTypeException e2) {
                logger.warn("refresh datasource 时名为：" + dataSourceBeanName + "的bean不是DataSource类型，" + "而是：" + e2.getActualType().getName()
                    + "类型，不支持refresh.", e2);
                continue;
            }

            // The whole subtree under the name is bound fresh from the current environment, so
            // every setting is reapplied, not only the changed keys.
            PropertyResolver resolver =
                new PropertyResolver((AbstractEnvironment) applicationContext.getEnvironment(), prefix + dataSourceName);
            TalrevexDataSourceProperties.DataSourcePropertiesInner props = resolver.bindToConfig(new TalrevexDataSourceProperties.DataSourcePropertiesInner());
            // Hands the bound settings and the live bean to the inner properties class to apply.
            props.bindProperties(dataSourceBeanName, ds);
        }
    }

    @Configuration
    @ConditionalOnClass({BasicDataSource.class, AbstractRoutingDataSource.class})
    public static class TalrevexDataSourceMonitorAutoConfiguration {

        @Bean
        public TalrevexDataSourceMonitor _talrevexDataSourceMonitor() {
            return new TalrevexDataSourceMonitor();
        }

        @Bean
        public TalrevexDataSourceEndpoint talrevexDataSourceEndpoint() {
            return new TalrevexDataSourceEndpoint();
        }

        @Bean
        public ApplicationListener talrevexDataSourceMonitor(final TalrevexDataSourceMonitor _talrevexDataSourceMonitor) {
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
