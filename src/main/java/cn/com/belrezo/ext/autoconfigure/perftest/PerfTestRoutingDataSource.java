/*
 * Routes JDBC access between an application's original data source and a shadow data source,
 * picking the shadow one whenever the current thread is in perf-test mode. The shadow URL comes
 * either from a property named like the original URL's property plus ".shade", or, failing that,
 * from a "perf__"-prefixed schema found on the same server. The shadow pool is built lazily on the
 * first perf-test lookup and kept in the concurrent target map under the "test" key. It is rebuilt
 * after a configuration refresh signalled through onEnvironmentChange. Subclasses supply how to
 * read a pool's JDBC URL and how to copy a pool onto a new URL.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;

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
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.Assert;

public abstract class PerfTestRoutingDataSource<DS extends DataSource> extends AbstractRoutingDataSource
        implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(PerfTestRoutingDataSource.class);
    private static final String ORIGINAL_DATASOURCE = "original";
    private static final String TEST_DATASOURCE = "test";
    protected static final String TEST_SCHEME_PREFIX = "perf__";

    private static final String SHADE_SCHEMA = ".shade";

    /**
     * 指示是否有测试数据源
     */
    private volatile boolean hasTestDataSource = false;
    /**
     * 指示是否已经初始化了测试数据源map
     */
    private volatile boolean testDataSourceInitted = false;

    private String originalScheme;

    private DS originalDataSource;
    private Environment environment;
    private volatile DS shadeDataSource;
    /**
     * This map of routing keys to pools is handed to the superclass. determineTargetDataSource
     * also reads it directly, so the "test" entry added later is found.
     */
    private ConcurrentMap<Object, Object> targetDataSources = new ConcurrentHashMap<>();
    private boolean thisInitted = false;
    // 原数据库url -> 影子库url
    private ConcurrentMap<String, String> normalDbUrl2shadeUrlMap = new ConcurrentHashMap<>();
    /**
     * Holds the property keys ending in .shade whose base property matched the original URL; a key
     * already present is not added again.
     */
    private List<String> dbShadeKeys = Collections.synchronizedList(new ArrayList<>());
    private PerfTestFootMarker perfTestFootMarker;

    public PerfTestRoutingDataSource(DS originalDataSource, Environment environment
            , PerfTestFootMarker perfTestFootMarker) {
        this.originalDataSource = originalDataSource;
        this.environment = environment;
        this.perfTestFootMarker = perfTestFootMarker;
    }

    @Override
    public void afterPropertiesSet() {
        // The guard stops a second call from re-registering or re-scanning. The target map must be
        // set before super.afterPropertiesSet, which rejects a missing map.
        if (thisInitted) {
            return;
        }
        thisInitted = true;
        this.targetDataSources.put(ORIGINAL_DATASOURCE, originalDataSource);
        String originalUrl = getJdbcUrl(originalDataSource);
        originalScheme = getOriginalScheme(originalUrl);
        super.setTargetDataSources(this.targetDataSources);
        initShadeDbMap();
        super.afterPropertiesSet();
    }

    private void initShadeDbMap() {
        LinkedHashMap<String, Object> properties = SpringEnvironmentUtils.getFlatEnvironments(environment);
        properties.entrySet().stream().forEach(x -> {
            // Example: a key "spring.datasource.url.shade" is matched against
            // "spring.datasource.url". If that property equals the original pool's URL, the .shade
            // value becomes its shadow URL.
            if (x.getKey().endsWith(SHADE_SCHEMA)) {
                String dbUrl = environment.getProperty(x.getKey().replace(SHADE_SCHEMA, ""));
                if (getJdbcUrl(originalDataSource).equals(dbUrl)) {
                    normalDbUrl2shadeUrlMap.put(dbUrl, x.getValue().toString());
                    if (!dbShadeKeys.contains(x.getKey())) {
                        dbShadeKeys.add(x.getKey());
                    }
                }
            }
        });
    }

    protected abstract String getJdbcUrl(DS dataSource);

    /**
     * 获得测试用的数据源
     */
    private DS getTestDataSource(DS originalDataSource) {
        // A configured .shade URL takes precedence. The schema lookup below runs only when there
        // is none and the original URL yields a schema name, which never happens for jdbc:phoenix
        // URLs.
        String testUrl = normalDbUrl2shadeUrlMap.get(getJdbcUrl(originalDataSource));
        // 如果没有手动配置.shade的参数
        if (testUrl == null && !StringUtils.isBlank(originalScheme)) {
            // Lists every schema visible through a fresh connection on the original pool. A
            // SQLException is rethrown unchecked, so the perf-test request that triggered
            // initialisation fails.
            Set<String> schemes = new HashSet<>();
            try (
                    Connection connection = originalDataSource.getConnection();
                    Statement statement = connection.createStatement();
                    ResultSet rs = statement.executeQuery("show databases")
            ) {
                while (rs.next()) {
                    schemes.add(rs.getString(1));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            log.info("schemes of originalScheme:{}", schemes);
            String testScheme = TEST_SCHEME_PREFIX + originalScheme;
            if (schemes.contains(testScheme)) {
                testUrl = getTestUrl(getJdbcUrl(originalDataSource));
            }
        }
        // Null means there is no shadow source, and initTestDataSource then records that none
        // exists.
        if (testUrl == null) {
            return null;
        }

        DS copyedDataSource = copyDataSource(testUrl, originalDataSource);
        return copyedDataSource;
    }

    protected abstract DS copyDataSource(String url, DS originalDataSource);


    /**
     * 生成perf scheme的db url
     */
    private String getTestUrl(String originalUrl) {
        int index = originalUrl.lastIndexOf('/');
        if (index > 0) {
            return originalUrl.substring(0, index + 1) + TEST_SCHEME_PREFIX
                    + originalUrl.substring(index + 1, originalUrl.length());
        }
        throw new IllegalArgumentException(originalUrl + " is invalid");
    }

    private String getOriginalScheme(String originalUrl) {
        //如果是jdbc:phoenix, 那么schema始终是空的 empty
        if (originalUrl.startsWith("jdbc:phoenix")) {
            return null;
        }
        int index = originalUrl.lastIndexOf('/');
        if (index > 0) {
            String schemeAfter = originalUrl.substring(index + 1, originalUrl.length());
            int index1 = schemeAfter.indexOf('?');
            if (index1 > 0) {
                return schemeAfter.substring(0, index1);
            }
            return schemeAfter;
        }
        throw new IllegalArgumentException(originalUrl + " is invalid");
    }

    /**
     * Retrieve the current target DataSource. Determines the
     * {@link #determineCurrentLookupKey()} current lookup key and performs
     * a lookup in the target data source map; fails if no DataSource is registered for the key.
     *
     * @see #determineCurrentLookupKey()
     */
    @Override
    protected DataSource determineTargetDataSource() {
        // This reads this class's own map rather than the superclass's resolved copy, which is
        // fixed at afterPropertiesSet and would not contain the lazily added "test" entry. An
        // unknown key fails with IllegalStateException.
        Assert.notNull(this.targetDataSources, "DataSource router not initialized");
        Object lookupKey = determineCurrentLookupKey();
        DataSource dataSource = (DataSource) this.targetDataSources.get(lookupKey);
        if (dataSource == null) {
            throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]");
        }
        return dataSource;
    }

    public void onEnvironmentChange(EnvironmentChangeEvent event) {
        // Any changed .shade key triggers a rescan of the properties and clears the init flag, so
        // the next perf lookup rebuilds the shadow pool. Otherwise the flag is cleared only when
        // the last attempt found no shadow source, which lets a refresh pick up a newly created
        // perf__ schema.
        if (event.getKeys().stream().filter(x -> x.endsWith(SHADE_SCHEMA)).count() > 0) {
            initShadeDbMap();
            if (testDataSourceInitted) {
                testDataSourceInitted = false;
            }
        } else if ((testDataSourceInitted && !hasTestDataSource)) {
            testDataSourceInitted = false;
        }
    }


    @Override
    protected Object determineCurrentLookupKey() {
        // In perf mode the shadow pool is resolved lazily. Once an attempt has found none, every
        // perf lookup throws without retrying until onEnvironmentChange clears the flag. The
        // exception is a HystrixBadRequestException, which Hystrix does not count as a command
        // failure. On success, markDb records the shadow URL used.
        if (PerfTestContext.isCurrentInPerfTestMode()) {
            if (!testDataSourceInitted) {
                initTestDataSource();
            }
            if (!hasTestDataSource) {
                throw new HystrixBadRequestException("", new IllegalStateException(getJdbcUrl(originalDataSource)
                        + "的影子库不存在，放弃本次请求（如果在创建影子库后仍然遇到此异常，请在棱镜进行【刷新配置】操作后再试）"));
            }
            // 标注DB
            PerfTestContext.debugInfo("PerfTest DB");
            perfTestFootMarker.markDb(getJdbcUrl(shadeDataSource));
            return TEST_DATASOURCE;
        } else {
            return ORIGINAL_DATASOURCE;
        }
    }

    private void initTestDataSource() {
        // Double-checked on the volatile flag: threads that raced past the unsynchronized check
        // re-test it under the lock, so only one of them builds the pool. A replaced earlier pool
        // is closed unless it is the same instance. The flag is set to true even when no shadow
        // source was found.
        synchronized (this) {
            if (!testDataSourceInitted) {
                DS testDataSource = getTestDataSource(originalDataSource);
                if (testDataSource != null) {
                    hasTestDataSource = true;
                    shadeDataSource = testDataSource;
                    Object previous = targetDataSources.put(TEST_DATASOURCE, testDataSource);
                    if (previous instanceof AutoCloseable && previous != testDataSource) {
                        try {
                            ((AutoCloseable) previous).close();
                        } catch (Exception e) {
                            log.warn("close previous test datasource failed", e);
                        }
                    }
                    log.info("检测到对数据库：{}的压测行为，已初始化压测专用数据库连接池", originalScheme);
                } else {
                    logger.warn(getJdbcUrl(originalDataSource) + " 没有对应的影子数据库"
                            + "（在同个库中以perf__开头的scheme,"
                            + " 或者添加.shade配置），如果你配置了，需要【刷新配置】生效");
                }
                testDataSourceInitted = true;
            }
        }
    }

    @Override
    public synchronized void destroy() throws Exception {
        // Every pool in the map, original and shadow, is closed. A failure closing one is
        // swallowed so the rest still get closed, and pools that are not AutoCloseable are only
        // logged.
        if (targetDataSources != null) {
            for (Object object : targetDataSources.values()) {
                try {
                    if (object instanceof AutoCloseable) {
                        ((AutoCloseable) object).close();
                    } else {
                        log.warn("[notifyme]DataSourceClass:{} 没有实现AutoCloseable，无法关闭, 需要ext实现之",
                                object.getClass().toString());
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
    }

    public DataSource getOriginalDataSource() {
        return originalDataSource;
    }

    /**
     * This stays null until the first successful perf-test initialisation.
     */
    public DataSource getShadeDataSource() {
        return shadeDataSource;
    }
}
