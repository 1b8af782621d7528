/*
 * In a performance-test environment, replaces or checks each DataSource bean after it is
 * initialized so that pool access goes through PerfTestRoutingDataSource. Plain DBCP2 and Hikari
 * pools are swapped for a matching routing wrapper. Sharding-jdbc 2 data sources are kept, but
 * every inner source must already be a wrapper. ShardingSphere data sources keep their outer
 * object while their inner Hikari sources are wrapped inside the context manager's map. Optional
 * libraries are probed with Class.forName before their types are touched. Outside the perf-test
 * environment beans pass through untouched, and an unsupported type stops startup with
 * IllegalStateException.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.datasource;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.boot.utils.AopTargetUtils;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker;

import com.google.common.base.Throwables;
import com.zaxxer.hikari.HikariDataSource;

import io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter;
import io.shardingjdbc.core.jdbc.core.ShardingContext;
import io.shardingjdbc.core.jdbc.core.datasource.MasterSlaveDataSource;
import io.shardingjdbc.core.jdbc.core.datasource.ShardingDataSource;
import io.shardingjdbc.core.rule.MasterSlaveRule;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.shardingsphere.driver.jdbc.core.datasource.ShardingSphereDataSource;
import org.apache.shardingsphere.mode.manager.ContextManager;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;

public class PerfTestDataSourcePostProcessor implements SpecifiedBeanPostProcessor<DataSource> {

	@Resource
	private Environment environment;

	@Resource
	private ApplicationContext applicationContext;

	/**
	 * Resolved lazily from the context on the first wrap and then cached; it is only needed on the
	 * perf-test path.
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
		DataSource o = bean;
		// Outside the perf-test environment nothing below runs, so no classpath probing or
		// reflection happens.
		if (!PerfTestUtils.isPerfTestEnv()) {
			return o;
		}
		// The sharding checks come before the pool checks because a sharding data source is
		// neither pool type and would otherwise reach the exception below.
		if (isBeanInstanceOfShardingJdbc2DataSource(o, beanName)) {
			return o;
		}
		if (processShardingJdbc5DataSource(o, beanName)) {
			return o;
		}
		// A bean that is already a routing wrapper is returned as is, so processing it twice does
		// not wrap it twice.
		if (!(o instanceof PerfTestRoutingDataSource)) {
			try {
				// The probe guards the instanceof check: if DBCP2 is absent the lookup throws, the
				// exception is caught, and control moves on to the Hikari check.
				Class.forName("org.apache.commons.dbcp2.BasicDataSource");
				if (o instanceof BasicDataSource) {
					PerfTestRoutingDataSource ts = new PerfTestRoutingDataSourceForDbcp2((BasicDataSource) o, environment, getPerfTestFootMarker());
					// The wrapper is built here rather than by the container, so its
					// initialization callback is run by hand before it replaces the bean.
					ts.afterPropertiesSet();
					o = ts;
					return o;
				}
			} catch (Exception e) {
			}

			try {
				Class.forName("com.zaxxer.hikari.HikariDataSource");
				if (o instanceof HikariDataSource) {
					PerfTestRoutingDataSource ts = new PerfTestRoutingDataSourceForHikari((HikariDataSource) o, environment, getPerfTestFootMarker());
					ts.afterPropertiesSet();
					return ts;
				}
			} catch (Exception e) {
			}

			// Reached when the bean is neither pool type. The message says the data source must be
			// Hikari or DBCP2, and tells users to drop the perf-test starter while migrating
			// databases.
			throw new IllegalStateException("数据源必须定义为HikariDataSource或者BasicDataSource，否则无法支持压测，如果你需要临时迁移数据库，请暂时把spring-boot-starter-perftest包去掉，" +
				"并在迁移完成后加回来");
		}
		return o;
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

	/**
	 * Returns false when sharding-jdbc 2 is absent or the bean is not its adapter, and true once
	 * validation passes. A ShardingDataSource is unwrapped and its private sharding context read
	 * by reflection. Each inner source then passes if it is a wrapper, is checked as master-slave,
	 * or fails. A bare MasterSlaveDataSource is checked directly, and any other adapter subtype
	 * throws.
	 */
	private boolean isBeanInstanceOfShardingJdbc2DataSource(final DataSource bean, final String beanName) {
		try {
			Class.forName("io.shardingjdbc.core.jdbc.adapter.AbstractDataSourceAdapter");
		} catch (ClassNotFoundException e) {
			return false;
		}

		if (!(bean instanceof AbstractDataSourceAdapter)) {
			return false;
		}
		if (bean instanceof ShardingDataSource) {
			ShardingDataSource ds = (ShardingDataSource) bean;
			try {
				// Unwraps any AOP proxy so the reflected field is read from the real object; a
				// failure is rethrown unchecked.
				ds = (ShardingDataSource) AopTargetUtils.getTarget(ds);
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
			Field field = ReflectionUtils.findField(ShardingDataSource.class, "shardingContext");
			field.setAccessible(true);
			ShardingContext shardingContext = (ShardingContext) ReflectionUtils.getField(field, ds);

			Map<String, DataSource> dataSourceMap = shardingContext.getShardingRule().getDataSourceMap();
			for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
				DataSource innerDs = entry.getValue();

				if (innerDs instanceof MasterSlaveDataSource) {
					processMasterSlaveDataSource((DataSource) innerDs, beanName);
					continue;
				}
				if (innerDs instanceof PerfTestRoutingDataSource) {
					continue;
				}
				// Inner sources are never wrapped here; they must already be routing wrappers,
				// which the error message asks to achieve by registering them as Spring beans.
				onShardingJdbcError(beanName);
			}
		} else if (bean instanceof MasterSlaveDataSource) {
			processMasterSlaveDataSource(bean, beanName);
		} else {
			throw new IllegalStateException("[NOTIFYME]sharding jdbc新增的数据源暂时不支持，如遇到此问题，请联系架构组添加支持");
		}

		return true;
	}

	/**
	 * Returns false when ShardingSphere is absent or the bean is not its adapter. Otherwise every
	 * inner source of the named database is kept if already wrapped, or wrapped if it is Hikari;
	 * any other type throws. It returns true so the outer bean is kept unchanged.
	 */
	private boolean processShardingJdbc5DataSource(final DataSource bean, String beanName) {
		try {
			Class.forName("org.apache.shardingsphere.driver.jdbc.core.datasource.ShardingSphereDataSource");
		} catch (ClassNotFoundException e) {
			return false;
		}

		if (!(bean instanceof org.apache.shardingsphere.driver.jdbc.adapter.AbstractDataSourceAdapter)) {
			return false;
		}

		if (bean instanceof ShardingSphereDataSource) {
			ShardingSphereDataSource ds = (ShardingSphereDataSource) bean;
			try {
				ds = (ShardingSphereDataSource) AopTargetUtils.getTarget(ds);
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
			Field field = ReflectionUtils.findField(ShardingSphereDataSource.class, "contextManager");
			field.setAccessible(true);
			ContextManager contextManager = (ContextManager) ReflectionUtils.getField(field, ds);

			// The database name is read from the unwrapped target too; this ShardingSphere release
			// has no getter for it.
			Field nameField = ReflectionUtils.findField(ShardingSphereDataSource.class, "databaseName");
			nameField.setAccessible(true);
			// Example: a map {ds0: Hikari, ds1: wrapper} ends as {ds0: new Hikari wrapper, ds1:
			// unchanged}, with each replacement put back under its original key.
			Map<String, DataSource> dataSourceMap = contextManager.getDataSourceMap((String) ReflectionUtils.getField(nameField, ds));
			for (Map.Entry<String, DataSource> entry : dataSourceMap.entrySet()) {
				DataSource innerDs = entry.getValue();

				if (innerDs instanceof PerfTestRoutingDataSource) {
					continue;
				}
				if (innerDs instanceof HikariDataSource) {
					PerfTestRoutingDataSource ts = new PerfTestRoutingDataSourceForHikari((HikariDataSource) innerDs, environment, getPerfTestFootMarker());
					ts.afterPropertiesSet();
					dataSourceMap.put(entry.getKey(), ts);
					continue;
				}
				// Any other pool type stops startup; the message names Hikari as the only
				// supported inner type for ShardingSphere.
				throw new IllegalStateException("压测暂不支持 HikariDataSource 以外的DataSource用于ShardingSphere的 `spring.shardingsphere.datasource.${schema}.type`");
			}
		} else {
			throw new IllegalStateException("[NOTIFYME]ShardingSphere目前只支持ShardingSphereDataSource的压测，新增的数据源暂时不支持，如需支持，请联系中间件组");
		}
		return true;
	}

	/**
	 * Checks that the master and every slave are already routing wrappers. The slave loop is
	 * skipped when the master fails and stops at the first unwrapped slave, and any failure ends
	 * in onShardingJdbcError.
	 */
	private static void processMasterSlaveDataSource(final DataSource ds, String beanName) {
		MasterSlaveDataSource masterSlaveDataSource = (MasterSlaveDataSource) ds;
		MasterSlaveRule oriRule = masterSlaveDataSource.getMasterSlaveRule();
		DataSource oriMd = oriRule.getMasterDataSource();
		boolean throwException = false;
		if (!(oriMd instanceof PerfTestRoutingDataSource)) {
			throwException = true;
		}
		if (!throwException) {
			Map<String, DataSource> slaveDataSourceMap = oriRule.getSlaveDataSourceMap();
			for (Map.Entry<String, DataSource> entry : slaveDataSourceMap.entrySet()) {
				DataSource innerDs = entry.getValue();
				if (!(innerDs instanceof PerfTestRoutingDataSource)) {
					throwException = true;
					break;
				}
			}
		}
		if (throwException) {
			onShardingJdbcError(beanName);
		}
	}

	/**
	 * Always throws, naming the bean whose inner sources must be registered as Spring beans. The
	 * message states that those inner sources must be DBCP2.
	 */
	private static void onShardingJdbcError(String beanName) {
		throw new IllegalStateException("请把id为[" + beanName + "]的sharding-jdbc数据源内部使用的数据源注册为spring的bean，以让线上压测框架有机会处理内部的数据源（内部数据源必须为dbcp2）");
	}
}
