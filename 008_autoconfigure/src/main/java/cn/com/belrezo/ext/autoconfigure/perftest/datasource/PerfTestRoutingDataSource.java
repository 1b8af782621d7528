/*
 * Routes JDBC access between the original data source and a shadow data source, depending on
 * whether PerfTestUtils reports a perf-test context. afterPropertiesSet registers the original
 * pool, parses its schema and loads shadow URLs from ".shade" properties. The shadow pool is built
 * lazily, under a lock, on the first perf-test lookup: a configured URL is used first, otherwise a
 * "perf__"-prefixed schema found on the same server. onEnvironmentChange clears the initialised
 * flag so the next perf-test lookup builds it again. Subclasses supply URL extraction and pool
 * copying.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.datasource;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker;

import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.Assert;

/**
 * 按环境切换数据源
 */
public abstract class PerfTestRoutingDataSource<DS extends DataSource> extends AbstractRoutingDataSource implements AutoCloseable {

	private static final Logger LOGGER = LoggerFactory.getLogger(PerfTestRoutingDataSource.class);

	/**
	 * Lookup keys into targetDataSources; the test key is added only once a shadow pool exists.
	 */
	private static final String ORIGINAL_DATASOURCE = "original";

	private static final String TEST_DATASOURCE = "test";

	//测试库scheme的格式为perf__{原始scheme}
	public final static String TEST_SCHEME_PREFIX = "perf__";

	/**
	 * A key such as "db.url.shade" pairs with the property "db.url", whose value must equal the
	 * original pool's URL.
	 */
	private static final String SHADE_SCHEMA = ".shade";

	//⚠️注意：自定义的配置源（如apollo），需要实现EnvironmentChangeEvent
	private volatile boolean hasTestDataSource = false;
	/**
	 * Set after each build attempt, even a failed one, so later perf-test calls fail fast without
	 * querying the server again. hasTestDataSource turns true only when a shadow pool was actually
	 * built.
	 */
	private volatile boolean testDataSourceInitted = false;

	/**
	 * 原始库的scheme，如果是phoenix库，则为null
	 */
	private String originalScheme;
	/**
	 * 原始时的数据源
	 */
	private final DS originalDataSource;
	private final Environment environment;
	/**
	 * 压测时的数据源，通过schmea方式判断,如:
	 * msyql：jdbc:mysql://ip地址:mysql端口/perf__mysql库名?{参数}
	 * hbase：jdbc:phoenix:ip地址:phoenix端口:/perf__hbase库名
	 */
	private volatile DS shadeDataSource;
	/**
	 * The same live map is handed to the parent router and read directly by
	 * determineTargetDataSource, so an entry added after startup is still visible.
	 */
	private final ConcurrentMap<Object, Object> targetDataSources = new ConcurrentHashMap<>();
	/**
	 * Makes afterPropertiesSet run its setup at most once.
	 */
	private boolean thisInitted = false;

	/**
	 * 原始库到影子库映射关系 normalDbUrl -> shadeDbUrl
	 */
	private final ConcurrentMap<String, String> normalDbUrl2shadeUrlMap = new ConcurrentHashMap<>();

	/**
	 * 影子库对应的配置名key
	 */
	private final List<String> dbShadeKeys = Collections.synchronizedList(new ArrayList<>());

	private final PerfTestFootMarker perfTestFootMarker;

	public PerfTestRoutingDataSource(DS originalDataSource, Environment environment, PerfTestFootMarker perfTestFootMarker) {
		this.originalDataSource = originalDataSource;
		this.environment = environment;
		this.perfTestFootMarker = perfTestFootMarker;
	}

	@Override
	public void afterPropertiesSet() {
		if (thisInitted) {
			return;
		}
		thisInitted = true;

		// The original entry and schema must exist before the parent resolves the map. The
		// parent's resolved copy never sees the later test key, which is why lookup is overridden.
		targetDataSources.put(ORIGINAL_DATASOURCE, originalDataSource);
		String originalUrl = getJdbcUrl(originalDataSource);
		originalScheme = getOriginalScheme(originalUrl);//phoenix为null，必须保证不能null值put到map
		super.setTargetDataSources(targetDataSources);
		//初始化影子库
		initShadeDbMap();
		//触发父类关于变量targetDataSources的初始化
		super.afterPropertiesSet();
	}

	/**
	 * Rescans every flattened property on each call, overwriting existing URL mappings but never
	 * removing any.
	 */
	private void initShadeDbMap() {
		LinkedHashMap<String, Object> properties = SpringEnvironmentUtils.getFlatEnvironments(environment);
		properties.forEach((key, value) -> {
			if (key.endsWith(SHADE_SCHEMA)) {
				String dbUrl = environment.getProperty(key.replace(SHADE_SCHEMA, ""));
				// When the base property is absent, dbUrl is null and equals returns false, so
				// that key is skipped.
				if (getJdbcUrl(originalDataSource).equals(dbUrl)) {
					normalDbUrl2shadeUrlMap.put(dbUrl, value.toString());
					// Keeps the key list free of duplicates across repeated reloads.
					if (!dbShadeKeys.contains(key)) {
						dbShadeKeys.add(key);
					}
				}
			}
		});
	}

	protected abstract String getJdbcUrl(DS dataSource);

	/**
	 * 获取测试数据源
	 *
	 * @param originalDataSource
	 * @return
	 */
	private DS getTestDataSource(DS originalDataSource) {
		//配置则优先
		String testUrl = normalDbUrl2shadeUrlMap.get(getJdbcUrl(originalDataSource));
		// When no shadow URL is configured, auto-detection runs, but only for non-Phoenix URLs.
		if (StringUtils.isBlank(testUrl)) {
			if (StringUtils.isNotBlank(originalScheme)) {//非hbase
				//压测自动识别
				Set<String> schemes = new HashSet<>();
				try (Connection connection = originalDataSource.getConnection();
				     Statement statement = connection.createStatement();
				     ResultSet rs = statement.executeQuery("show databases");) {
					while (rs.next()) {
						schemes.add(rs.getString(1));
					}
				} catch (SQLException e) {
					// Wrapped as unchecked, so a failed listing propagates out of the routing
					// lookup to the caller.
					throw new RuntimeException(e);
				}
				LOGGER.info("schemes of originalScheme:{}", schemes);
				// For schema "orders", this looks for "perf__orders" among the names returned by
				// "show databases".
				String testScheme = TEST_SCHEME_PREFIX + originalScheme;
				if (schemes.contains(testScheme)) {
					testUrl = getTestUrl(getJdbcUrl(originalDataSource));
				}
			}
		}
		// Null tells initTestDataSource that no shadow exists; it then logs a warning.
		if (testUrl == null) {
			return null;
		}
		return copyDataSource(testUrl, originalDataSource);
	}

	/**
	 * 抽象方法，拷贝出测试数据源
	 *
	 * @param testUrl
	 * @param dataSource
	 * @return
	 */
	protected abstract DS copyDataSource(String testUrl, DS dataSource);

	private String getTestUrl(String originalUrl) {
		//jdbc:mysql://$ip:$port/$scheme?w=2
		//hbase:jdbc:phoenix:$host:$port:/$path
		int index = originalUrl.indexOf("//");
		if (index > 0) {
			String part1 = StringUtils.substring(originalUrl, 0, index + 2);
			String part2 = StringUtils.substring(originalUrl, index + 2);
			//ip:/scheme
			int index1 = part2.indexOf('/');
			if (index1 > 0) {
				return part1 + part2.substring(0, index1 + 1) + TEST_SCHEME_PREFIX + part2.substring(index1 + 1);
			} else {
				throw new IllegalArgumentException(originalUrl + " is invalid");
			}
		} else {
			throw new IllegalArgumentException(originalUrl + " is invalid");
		}
	}

	private String getOriginalScheme(String originalUrl) {
		if (originalUrl.startsWith("jdbc:phoenix")) {
			return null;
		}
		int index = originalUrl.indexOf("//");
		// With no "//", the '/' search below starts from the beginning of the URL.
		if (index > 0) {
			originalUrl = StringUtils.substring(originalUrl, index + 2);
		}
		index = originalUrl.indexOf('/');
		if (index > 0) {
			String schemeAfter = originalUrl.substring(index + 1);
			int index1 = schemeAfter.indexOf('?');
			if (index1 > 0) {
				return schemeAfter.substring(0, index1);
			} else {
				return schemeAfter;
			}
		} else {
			throw new IllegalArgumentException(originalUrl + " is invalid");
		}
	}

	@Override
	protected DataSource determineTargetDataSource() {
		Assert.notNull(this.targetDataSources, "DataSource router not initialized");
		Object lookupKey = determineCurrentLookupKey();
		DataSource dataSource = (DataSource) this.targetDataSources.get(lookupKey);
		if (dataSource == null) {
			throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]");
		}
		return dataSource;
	}

	/**
	 * 根据条件切换数据源
	 *
	 * @return
	 */
	protected Object determineCurrentLookupKey() {
		if (PerfTestUtils.isPerfTestEnv()) {
			// Cheap volatile check first; initTestDataSource checks the flag again under the lock.
			if (!testDataSourceInitted) {
				initTestDataSource();
			}
			// Hystrix does not count a HystrixBadRequestException as a command failure and does
			// not run a fallback for it.
			if (!hasTestDataSource) {
				throw new HystrixBadRequestException(""
						, new IllegalStateException(getJdbcUrl(originalDataSource) + "的影子库不存在，放弃本次请求（如果在创建影子库后仍然遇到此异常，请在棱镜进行【刷新配置】操作后再试）"));
			}
			// Records the shadow URL for each perf-test call routed to it.
			perfTestFootMarker.markDb(getJdbcUrl(shadeDataSource));
			return TEST_DATASOURCE;
		} else {
			return ORIGINAL_DATASOURCE;
		}
	}

	private void initTestDataSource() {
		synchronized (this) {
			if (!testDataSourceInitted) {
				DS testDataSource = getTestDataSource(originalDataSource);
				if (testDataSource != null) {
					hasTestDataSource = true;
					shadeDataSource = testDataSource;
					// A rebuilt pool replaces the previous one, which is closed unless it is the
					// same instance.
					Object previous = targetDataSources.put(TEST_DATASOURCE, testDataSource);
					if (previous instanceof AutoCloseable && previous != testDataSource) {
						try {
							((AutoCloseable) previous).close();
						} catch (Exception e) {
							LOGGER.warn("close previous test datasource failed", e);
						}
					}
					LOGGER.info("检测到对数据库：{}的压测行为，已初始化压测专用数据库连接池", originalScheme);
				} else {
					LOGGER.warn(getJdbcUrl(originalDataSource) + " 没有对应的影子数据库（在同个库中以perf__开头的scheme, 或者添加.shade配置），如果你配置了，需要【刷新配置】生效");
				}
				testDataSourceInitted = true;
			}
		}
	}


	/**
	 * Closes every pool, the original included. Close errors are swallowed, and pools that are not
	 * AutoCloseable are only logged.
	 */
	@Override
	public synchronized void close() throws Exception {
		for (Object object : targetDataSources.values()) {
			try {
				if (object instanceof AutoCloseable) {
					((AutoCloseable) object).close();
				} else {
					LOGGER.warn("[notifyme]DataSourceClass:{} 没有实现AutoCloseable，无法关闭, 需要实现之", object.getClass().toString());
				}
			} catch (Exception e) {
				//ignore
			}
		}
	}

	/**
	 * A change to any ".shade" key reloads the mappings and forces a rebuild. Any other change
	 * forces a rebuild only if the last attempt found no shadow.
	 */
	public void onEnvironmentChange(EnvironmentChangeEvent event) {
		//动态更新影子库的映射关系
		if (event.getKeys().stream().anyMatch(s -> s.endsWith(SHADE_SCHEMA))) {
			initShadeDbMap();
			if (testDataSourceInitted) {
				testDataSourceInitted = false;//触发初始化
			}
		} else if (testDataSourceInitted && !hasTestDataSource) {
			//重新映射测试库
			testDataSourceInitted = false;//触发初始化
		}
	}

	public DataSource getOriginalDataSource() {
		return originalDataSource;
	}

	/**
	 * Stays null until a perf-test lookup succeeds in building a shadow pool.
	 */
	public DataSource getShadeDataSource() {
		return shadeDataSource;
	}
}
