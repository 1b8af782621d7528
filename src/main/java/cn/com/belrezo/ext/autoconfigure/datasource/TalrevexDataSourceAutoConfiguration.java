/*
 * Spring Boot auto-configuration, applied before the standard DataSourceAutoConfiguration. It
 * declares the registry post-processor for named data sources and tunes Hikari and DBCP2 pools
 * after they initialize. When their talrevex.datasource properties change at runtime, it rebinds
 * the existing data sources. onEvent reads the context's environment through PropertyResolver and
 * hands the bound properties, together with the existing bean, to bindProperties. The nested
 * monitor configuration exposes the monitoring endpoints and starts the database status monitor
 * thread once the main context reports that it has refreshed.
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

/**
 * 在默认的 DataSourceAutoConfiguration 配置之前加载
 */
@Configuration
@ConditionalOnClass(DataSource.class)
@AutoConfigureBefore({
        DataSourceAutoConfiguration.class
})
public class TalrevexDataSourceAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(TalrevexDataSourceAutoConfiguration.class);

    @Resource
    private ApplicationContext applicationContext;

    /**
     * Registers a data source bean for each talrevex.datasource.&lt;name&gt; entry.
     */
    @Bean
    public static DataSourceBeanDefinitionRegistryPostProcessor dataSourceBeanDefinitionRegistryPostProcessor() {
        // Declared static so Spring can create this post-processor while it processes bean
        // definitions, without first instantiating this configuration class and its injected
        // fields.
        return new DataSourceBeanDefinitionRegistryPostProcessor();
    }

    /**
     * 处理Hikari的数据源
     */
    @Configuration
    @ConditionalOnClass(HikariDataSource.class)
    public static class HikariDataSourcePostProcessorConfiguration {

        @Bean
        public static SpecifiedBeanPostProcessor<HikariDataSource> hikariDataSourcePostProcessor() {
            // The leak threshold is set unconditionally after initialization, so it replaces any
            // value configured for the pool.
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
                    //设置泄漏检查时间，单位毫秒，2分钟
                    bean.setLeakDetectionThreshold(120000);
                    return bean;
                }

                @Override
                public int getOrder() {
                    return -100;
                }
            };
        }
    }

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
                public Object postProcessBeforeInitialization(BasicDataSource bean, String beanName) throws BeansException {
                    return bean;
                }

                @Override
                public Object postProcessAfterInitialization(BasicDataSource bean, String beanName) throws BeansException {
                    // These settings are applied to every BasicDataSource unconditionally,
                    // replacing configured values: abandoned connections are reclaimed on borrow
                    // and during maintenance and are logged, and connections are tested while idle
                    // instead of on borrow.
                    bean.setRemoveAbandonedOnBorrow(true);
                    bean.setRemoveAbandonedOnMaintenance(true);
                    bean.setLogAbandoned(true);
                    bean.setTestOnBorrow(false);
                    // -1 is the DBCP2 default for both values (no evictor runs, unbounded wait),
                    // so only pools left at the default get 90 s eviction runs and a 3 s borrow
                    // wait; explicit settings are kept.
                    if (bean.getTimeBetweenEvictionRunsMillis() == -1L) {
                        bean.setTimeBetweenEvictionRunsMillis(90_000L);
                    }
                    if (bean.getMaxWaitMillis() == -1L) {
                        bean.setMaxWaitMillis(3_000L);
                    }
                    // Idle connections become evictable after 10 minutes; testWhileIdle only acts
                    // when eviction runs are enabled, which the 90 s default above ensures for
                    // pools that left it unset.
                    bean.setMinEvictableIdleTimeMillis(600_000L);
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


    // Rebinds existing data sources whose talrevex.datasource.<name>.* keys changed. Data sources
    // added at runtime are only logged, not created.
    @EventListener(EnvironmentChangeEvent.class)
    public void onEvent(EnvironmentChangeEvent e) {
        String prefix = "talrevex.datasource.";

        // A set, so several changed keys of one data source lead to a single rebind:
        // talrevex.datasource.order.url and talrevex.datasource.order.username both yield order.
        Set<String> dataSourceNamesNeedChange = new HashSet<>();
        for (String key : e.getKeys()) {
            if (key != null && key.startsWith(prefix)) {
                String dataSourceName = key.substring(prefix.length());
                // talrevex.datasource.order.url gives order. A key with no dot after the name makes
                // substring throw.
                dataSourceName = dataSourceName.substring(0, dataSourceName.indexOf('.'));
                dataSourceNamesNeedChange.add(dataSourceName);
            }
        }

        for (String dataSourceName : dataSourceNamesNeedChange) {
            // The property name is mapped to a bean name with the registry post-processor's
            // normalization before the lookup.
            String dataSourceBeanName = DataSourceBeanDefinitionRegistryPostProcessor.normalizationDataSourceName(dataSourceName);
            DataSource ds;
            // Either lookup failure is logged and that name is skipped, so the other changed data
            // sources are still rebound.
            try {
                ds = applicationContext.getBean(dataSourceBeanName, DataSource.class);
            } catch (NoSuchBeanDefinitionException e1) {
                logger.warn("refresh datasource 时找不到名为：" + dataSourceBeanName + "的bean，不支持运行时添加数据源，如需添加数据源，请重启", e1);
                continue;
            } catch (BeanNotOfRequiredTypeException e2) {
                logger.warn("refresh datasource 时名为：" + dataSourceBeanName + "的bean不是DataSource类型，而是：" + e2.getActualType().getName() + "类型，不支持refresh.", e2);
                continue;
            }
            // Binds all current properties under talrevex.datasource.<name> into a fresh
            // properties object; the cast requires the context's environment to be an
            // AbstractEnvironment.
            PropertyResolver resolver = new PropertyResolver((AbstractEnvironment) applicationContext.getEnvironment(), prefix + dataSourceName);
            TalrevexDataSourceProperties.DataSourcePropertiesInner props = resolver.bindToConfig(TalrevexDataSourceProperties.DataSourcePropertiesInner.class);
            // The existing bean instance is handed over and no new bean is registered, which
            // matches the warning above that adding a data source needs a restart.
            props.bindProperties(dataSourceBeanName, ds);
        }
    }


    // Active only when AbstractRoutingDataSource is on the classpath as well as DataSource.
    @Configuration
    @ConditionalOnClass({
            DataSource.class,
            AbstractRoutingDataSource.class
    })
    public static class TalrevexDataSourceMonitorAutoConfiguration {

        // Uses a leading underscore because the listener bean below is already named
        // talrevexDataSourceMonitor. The two names must stay distinct.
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
            return new ApplicationListener<MainContextRefreshedEvent>() {
                @Override
                public void onApplicationEvent(MainContextRefreshedEvent mainContextRefreshedEvent) {
                    // The context carried by the event is passed on, so the monitor works against
                    // the context that has just finished refreshing.
                    ApplicationContext context = mainContextRefreshedEvent.getApplicationContext();
                    // 启动数据库状态监控
                    _talrevexDataSourceMonitor.startMonitorThread(context);
                }
            };
        }
    }


}
