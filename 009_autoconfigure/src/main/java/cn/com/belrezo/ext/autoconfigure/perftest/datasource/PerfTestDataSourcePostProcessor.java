/*
 * Wraps DataSource beans in scene-routing data sources when the application runs in a
 * performance-test environment; outside it, every bean passes through unchanged. After
 * initialization, a ShardingSphere data source is handled first: its inner Hikari pools are
 * replaced by wrappers in its data source map, and the outer bean is kept. Otherwise a plain DBCP2
 * or Hikari pool is itself replaced by its wrapper, and any other type stops startup. Each wrapper
 * gets the Spring environment and the footprint marker, which is looked up lazily from the
 * application context.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.datasource;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.boot.utils.AopTargetUtils;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker;

import com.google.common.base.Throwables;
import com.zaxxer.hikari.HikariDataSource;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.shardingsphere.driver.jdbc.adapter.AbstractDataSourceAdapter;
import org.apache.shardingsphere.driver.jdbc.core.datasource.ShardingSphereDataSource;
import org.apache.shardingsphere.mode.manager.ContextManager;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;

/**
 * 转换 DataSource
 *
 */
public class PerfTestDataSourcePostProcessor implements SpecifiedBeanPostProcessor<DataSource> {

    @Resource
    private Environment environment;

    @Resource
    private ApplicationContext applicationContext;

    /**
     * Filled on first use by getPerfTestFootMarker and reused for every later wrapper.
     */
    private PerfTestFootMarker perfTestFootMarker;

    @Override
    public Class<DataSource> getBeanType() {
        return DataSource.class;
    }

    @Override
    public Object postProcessBeforeInitialization(DataSource bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(DataSource bean, String beanName) throws BeansException {
        Object result = bean;
        // 非压测环境
        if (!PerfTestUtils.isPerfTestEnv()) {
            return result;
        }

        // 返回true代表已处理
        if (processShardingJdbc5DataSource((DataSource) result, beanName)) {
            return result;
        }

        // A bean that is already a routing wrapper is returned as is, so a data source is never
        // wrapped twice.
        if (!(result instanceof PerfTestRoutingDataSource)) {
            try {
                // Probing by name makes a missing DBCP2 library throw ClassNotFoundException,
                // which the catch below swallows so the Hikari check runs next.
                Class.forName("org.apache.commons.dbcp2.BasicDataSource");
                if (result instanceof org.apache.commons.dbcp2.BasicDataSource) {
                    final PerfTestRoutingDataSourceForDbcp2 ts = new PerfTestRoutingDataSourceForDbcp2(
                            (org.apache.commons.dbcp2.BasicDataSource) result, environment, getPerfTestFootMarker());
                    // The wrapper is built here, not by the container, so its afterPropertiesSet
                    // is invoked before it is handed back in place of the pool.
                    ts.afterPropertiesSet();
                    result = ts;
                    return result;
                }
            } catch (Exception ignored) {
            }

            try {
                Class.forName("com.zaxxer.hikari.HikariDataSource");
                if (result instanceof HikariDataSource) {
                    final PerfTestRoutingDataSource ts = new PerfTestRoutingDataSourceForHikari(
                            (HikariDataSource) result, environment, getPerfTestFootMarker());
                    ts.afterPropertiesSet();
                    return ts;
                }
            } catch (Exception ignored) {}

            // Reached when the bean is neither a DBCP2 nor a Hikari pool, or when either branch
            // threw; startup then fails.
            throw new IllegalStateException("数据源必须定义为HikariDataSource或者BasicDataSource，否则无法支持压测，" +
                    "如果你需要临时迁移数据库，请暂时把spring-boot-starter-perftest包去掉，并在迁移完成后加回来");
        }
        return result;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    private PerfTestFootMarker getPerfTestFootMarker() {
        if (perfTestFootMarker == null) {
            perfTestFootMarker = applicationContext.getBean(PerfTestFootMarker.class);
        }
        return perfTestFootMarker;
    }

    private boolean processShardingJdbc5DataSource(DataSource bean, String beanName) {
        try {
            Class.forName("org.apache.shardingsphere.driver.jdbc.core.datasource.ShardingSphereDataSource");
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (!(bean instanceof AbstractDataSourceAdapter)) {
            return false;
        }

        if (bean instanceof ShardingSphereDataSource) {
            ShardingSphereDataSource ds = (ShardingSphereDataSource) bean;
            try {
                // The bean may be an AOP proxy, so the target is unwrapped before its private
                // contextManager field is read by reflection; the schema name is still read
                // through the bean as given.
                ds = (ShardingSphereDataSource) AopTargetUtils.getTarget(ds);
            } catch (Exception e) {
                throw Throwables.propagate(e);
            }
            Field field = ReflectionUtils.findField(ShardingSphereDataSource.class, "contextManager");
            field.setAccessible(true);
            final ContextManager contextManager = (ContextManager) ReflectionUtils.getField(field, ds);
            Map<String, javax.sql.DataSource> dataSourceMap = contextManager.getDataSourceMap(((ShardingSphereDataSource) bean).getSchemaName());

            // Each map entry is overwritten under its key with a Hikari wrapper. Already-wrapped
            // pools are skipped, and any non-Hikari pool fails startup.
            for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
                // 支持 Hikari
                DataSource innerDs = entry.getValue();
                if (!(innerDs instanceof PerfTestRoutingDataSource)) {
                    if (innerDs instanceof HikariDataSource) {
                        final PerfTestRoutingDataSource ts = new PerfTestRoutingDataSourceForHikari((HikariDataSource) innerDs, environment, getPerfTestFootMarker());
                        ts.afterPropertiesSet();
                        dataSourceMap.put(entry.getKey(), ts);
                    } else {
                        throw new IllegalStateException("压测暂不支持 HikariDataSource 以外的DataSource用于ShardingSphere的 `spring.shardingsphere.datasource.${schema}.type`");
                    }
                }
            }
            return true;
        }
        // A ShardingSphere adapter of any type other than ShardingSphereDataSource ends here with
        // an exception rather than a false result.
        throw new IllegalStateException("[NOTIFYME]ShardingSphere目前只支持ShardingSphereDataSource的压测，新增的数据源暂时不支持，如需支持，请联系中间件组");
    }

}
