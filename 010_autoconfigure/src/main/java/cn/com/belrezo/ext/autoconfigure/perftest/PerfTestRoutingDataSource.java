/*
 * Routes JDBC work between an application's DBCP2 pool and a shadow pool, and picks the shadow
 * only while PerfTestContext reports that the current call is in perf-test mode. At startup
 * afterPropertiesSet registers the original pool and scans the environment for a matching '.shade'
 * URL. The shadow pool itself is built lazily on the first perf-test lookup, from that URL or,
 * failing that, from a 'perf__'-prefixed schema found on the same server. Lookups read the shared
 * targetDataSources map directly, so a pool added later is visible at once. Environment change
 * events clear the init flag so the next perf-test lookup rebuilds, and destroy closes every pool
 * in the map.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.talrevex.boot.utils.SpringEnvironmentUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.util.Assert;

/**
 * 对于应用内部的普通DBCP数据源的压测改造，如果有shade配置（或同库中存在perf__开头的scheme），则自动创建一个shade Datasource，在压测数据的情况下，自动切换到压测数据源
 */
public class PerfTestRoutingDataSource extends AbstractRoutingDataSource implements DisposableBean {

    /**
     * Lookup keys stored in targetDataSources and returned by determineCurrentLookupKey.
     */
    private static final String ORIGINAL_DATASOURCE = "original";
    private static final String TEST_DATASOURCE = "test";

    /**
     * Put in front of the original schema name to form the shadow schema, e.g. orders becomes
     * perf__orders.
     */
    protected static final String TEST_SCHEME_PREFIX = "perf__";
    /**
     * Marks a property whose value is the shadow URL for the property of the same name without
     * this suffix.
     */
    private static final String SHADE_SCHEMA = ".shade";
    /**
     * 是否有测试数据源
     */
    private volatile boolean hasTestDataSource = false;
    /**
     * 是否初始化了测试数据源
     */
    private volatile boolean testDataSourceInitted = false;
    /**
     * Schema name parsed from the original URL in afterPropertiesSet; it is null for Phoenix URLs,
     * which turns off the perf__ schema probe.
     */
    private String originalScheme;
    private BasicDataSource originalDataSource;
    private Environment environment;
    private BasicDataSource shadeDataSource;
    /**
     * The same map instance is handed to the superclass and read directly by
     * determineTargetDataSource, so the 'test' entry added after startup can be routed to without
     * re-running afterPropertiesSet.
     */
    private ConcurrentMap<Object, Object> targetDataSources = new ConcurrentHashMap<>();
    /**
     * Guards afterPropertiesSet so a second call does not re-register pools or rescan the
     * environment.
     */
    private boolean thisInitted = false;
    /**
     * 如果有配置影子库，记录url和上面默认的perf__不一样，需要保存用这个map保存key-value
     * <p>
     * key: 原本数据库url
     * value: 影子库url
     */
    private Map<String, String> normalDbUrl2shadeUrlMap = Maps.newHashMap();
    /**
     * 影子库相关配置的key（以.shade结尾）
     */
    private List<String> dbShadeKeys = Lists.newArrayList();


    /**
     * Only a dbcp2 BasicDataSource is accepted, because the shadow pool is built by copying its
     * URL, credentials and pool settings; any other type fails construction.
     */
    public PerfTestRoutingDataSource(DataSource originalDataSource, Environment environment) {
        if (originalDataSource instanceof BasicDataSource) {
            this.originalDataSource = (BasicDataSource) originalDataSource;
        } else {
            throw new IllegalStateException("检测到有DataSource没有使用dbcp2，请先改成dbcp2。");
        }
        this.environment = environment;
    }

    @Override
    public void afterPropertiesSet() {
        if (!thisInitted) {
            thisInitted = true;
            // Order matters: the original pool and its schema must be in the map before the
            // superclass validates the targets in its own afterPropertiesSet.
            targetDataSources.put(ORIGINAL_DATASOURCE, originalDataSource);
            String originalUrl = originalDataSource.getUrl();
            originalScheme = getOriginalScheme(originalUrl);
            // 保存target数据源
            super.setTargetDataSources(targetDataSources);
            // 初始化数据库shade配置
            initShadeDbMap();

            super.afterPropertiesSet();
        }
    }

    /**
     * 初始化shade配置
     */
    private void initShadeDbMap() {

        // Scans every flattened property; a key such as db.url.shade counts only when db.url
        // resolves to exactly this pool's URL, and its value then becomes the shadow URL for that
        // URL.
        LinkedHashMap<String, Object> properties = SpringEnvironmentUtils.getFlatEnvironments(environment);
        properties.entrySet().stream().forEach(x -> {
            if (x.getKey().endsWith(SHADE_SCHEMA)) {
                String dbUrl = environment.getProperty(x.getKey().replace(SHADE_SCHEMA, ""));
                if (this.originalDataSource.getUrl().equals(dbUrl)) {
                    normalDbUrl2shadeUrlMap.put(dbUrl, x.getValue().toString());
                    // Each key is recorded once, even when a later rescan meets it again.
                    if (!dbShadeKeys.contains(x.getKey())) {
                        dbShadeKeys.add(x.getKey());
                    }
                }
            }
        });
    }


    /**
     * 优先使用.shade配置的url，否则查找同库中perf__开头的scheme；都没有则返回null
     */
    private BasicDataSource getTestDataSource(BasicDataSource originalDataSource) {
        // A '.shade' URL wins; the schema listing below runs only when no URL is mapped and the
        // original schema name is known.
        String testUrl = normalDbUrl2shadeUrlMap.get(originalDataSource.getUrl());
        if (testUrl == null && !StringUtils.isBlank(originalScheme)) {
            Set<String> schemes = new HashSet<>();
            // Lists schemas through a connection from the original pool; an SQLException is
            // rethrown unchecked, so initTestDataSource leaves its flag unset and the next
            // perf-test lookup tries again.
            try (Connection connection = originalDataSource.getConnection();
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("show databases")) {
                while (rs.next()) {
                    schemes.add(rs.getString(1));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // Example: an original schema orders needs perf__orders in the listing, and the URL is
            // then rewritten by getTestUrl.
            String testScheme = TEST_SCHEME_PREFIX + originalScheme;
            if (schemes.contains(testScheme)) {
                testUrl = getTestUrl(originalDataSource.getUrl());
            }
        }
        if (testUrl == null) {
            return null;
        } else {
            // The shadow pool copies the driver, credentials and the pool, validation, eviction
            // and abandonment settings, so it behaves like the original but points at a different
            // URL.
            BasicDataSource ds = new BasicDataSource();
            ds.setDriverClassName(originalDataSource.getDriverClassName());
            ds.setUrl(testUrl);
            ds.setUsername(originalDataSource.getUsername());
            ds.setPassword(originalDataSource.getPassword());
            ds.setDefaultQueryTimeout(originalDataSource.getDefaultQueryTimeout());
            ds.setInitialSize(originalDataSource.getInitialSize());
            ds.setLogAbandoned(originalDataSource.getLogAbandoned());
            ds.setMaxIdle(originalDataSource.getMaxIdle());
            ds.setMaxTotal(originalDataSource.getMaxTotal());
            ds.setMinIdle(originalDataSource.getMinIdle());
            ds.setSoftMinEvictableIdleTimeMillis(originalDataSource.getSoftMinEvictableIdleTimeMillis());
            ds.setValidationQuery(originalDataSource.getValidationQuery());
            ds.setValidationQueryTimeout(originalDataSource.getValidationQueryTimeout());
            ds.setTimeBetweenEvictionRunsMillis(originalDataSource.getTimeBetweenEvictionRunsMillis());
            ds.setTestWhileIdle(originalDataSource.getTestWhileIdle());
            ds.setTestOnBorrow(originalDataSource.getTestOnBorrow());
            ds.setTestOnReturn(originalDataSource.getTestOnReturn());
            ds.setTestOnCreate(originalDataSource.getTestOnCreate());
            ds.setMaxWaitMillis(originalDataSource.getMaxWaitMillis());
            ds.setNumTestsPerEvictionRun(originalDataSource.getNumTestsPerEvictionRun());
            ds.setRemoveAbandonedOnBorrow(originalDataSource.getRemoveAbandonedOnBorrow());
            ds.setRemoveAbandonedOnMaintenance(originalDataSource.getRemoveAbandonedOnMaintenance());
            ds.setRemoveAbandonedTimeout(originalDataSource.getRemoveAbandonedTimeout());
            return ds;
        }
    }

    private String getTestUrl(String originalUrl) {
        // Inserts perf__ right after the last '/', leaving host, port and query string unchanged;
        // a URL with no '/' past position 0 is rejected.
        int index = originalUrl.lastIndexOf('/');
        if (index > 0) {
            //jdbc:mysql://203.0.113.2:3306/
            String result = originalUrl.substring(0, index + 1);
            // www?characterEncoding=utf-8
            result += TEST_SCHEME_PREFIX + originalUrl.substring(index + 1, originalUrl.length());
            //jdbc:mysql://203.0.113.2:3306/perf__www?characterEncoding=utf-8
            return result;
        } else {
            throw new IllegalArgumentException(originalUrl + " is invalid");
        }
    }

    private String getOriginalScheme(String originalUrl) {
        // Phoenix URLs yield no schema, so only an explicit '.shade' property can give them a
        // shadow.
        if (originalUrl.startsWith("jdbc:phoenix")) {
            // hbase特殊处理下
            return null;
        } else {
            int index = originalUrl.lastIndexOf('/');
            if (index > 0) {
                String schemeAfter = originalUrl.substring(index + 1, originalUrl.length());
                int index1 = schemeAfter.indexOf('?');
                if (index1 > 0) {
                    schemeAfter = schemeAfter.substring(0, index1);
                }
                return schemeAfter;
            } else {
                throw new IllegalArgumentException(originalUrl + " is invalid");
            }
        }
    }

    /**
     * 直接从targetDataSources查找，使后加入的压测数据源也能生效
     */
    @Override
    protected DataSource determineTargetDataSource() {
        Assert.notNull(this.targetDataSources, "DataSource router not initialized");
        // Unlike the superclass, no default pool is used, so a key missing from the map fails
        // here.
        Object lookupKey = determineCurrentLookupKey();
        DataSource dataSource = (DataSource) this.targetDataSources.get(lookupKey);
        if (dataSource == null) {
            throw new IllegalStateException("Cannot determine target DataSource for lookup key [" + lookupKey + "]");
        }
        return dataSource;
    }


    /**
     * 当有EnvironmentChangeEvent的时候，自动刷新shadeDbMap
     */
    @EventListener(EnvironmentChangeEvent.class)
    public void onEnvironmentChange(EnvironmentChangeEvent event) {
        // Counts changed keys ending in .shade; only these trigger a rescan of the shadow mapping.
        long count = event.getKeys()
                .stream()
                .filter(s -> s.endsWith(SHADE_SCHEMA))
                .count();

        if (count > 0) {
            // The re-scan only adds or overwrites entries, so a removed ".shade" key keeps its old
            // mapping. A previously built shadow pool is closed once its replacement is in the map.
            initShadeDbMap();

            if (testDataSourceInitted) {
                // 如果已经初始化了TestDataSource, 则重置状态，下次使用时重新初始化
                testDataSourceInitted = false;
            }
        } else if (testDataSourceInitted && !hasTestDataSource) {
            // 无影子库，有动态刷新配置, 再次检测shade库
            testDataSourceInitted = false;
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // Normal traffic always goes to the original pool; only perf-test calls start the lazy
        // shadow setup.
        if (PerfTestContext.isCurrentInPerfTestMode()) {
            // The volatile read lets the common already-initialized case skip the lock in
            // initTestDataSource.
            if (!this.testDataSourceInitted) {
                initTestDataSource();
            }
            if (this.hasTestDataSource) {
                PerfTestContext.debugInfo("PerfTest DB");
                return TEST_DATASOURCE;
            } else {
                // With no shadow found, the request is refused rather than falling back to the
                // original pool; the cause is an IllegalStateException naming the original URL.
                throw new HystrixBadRequestException("", new IllegalStateException(originalDataSource.getUrl() + "的影子库不存在，放弃本次请求（如果在创建影子库后仍然遇到此异常，请在棱镜进行【刷新配置】操作后再试）"));
            }
        } else {
            return ORIGINAL_DATASOURCE;
        }
    }

    private void initTestDataSource() {
        // Double-checked under the instance lock, so concurrent perf-test requests build the
        // shadow pool at most once per reset.
        synchronized (this) {
            if (!this.testDataSourceInitted) {
                BasicDataSource testDataSource = getTestDataSource(originalDataSource);
                if (testDataSource != null) {
                    this.hasTestDataSource = true;
                    BasicDataSource oldDataSource = this.shadeDataSource;
                    this.shadeDataSource = testDataSource;
                    this.targetDataSources.put(TEST_DATASOURCE, testDataSource);
                    // The previous shadow pool is closed only after the map points at the new one;
                    // a close failure is logged and does not undo the switch.
                    if (oldDataSource != null && oldDataSource != testDataSource) {
                        try {
                            oldDataSource.close();
                        } catch (SQLException e) {
                            logger.warn("close old shade datasource failed: " + oldDataSource.getUrl(), e);
                        }
                    }
                } else {
                    logger.warn(originalDataSource.getUrl() + " 没有对应的影子数据库（在同个库中以perf__开头的scheme, 或者添加.shade配置），如果你配置了，需要【刷新配置】生效");
                }
                // Set even when no shadow exists, so the schema query is not repeated on every
                // perf-test request; onEnvironmentChange clears it to retry.
                this.testDataSourceInitted = true;
            }
        }
    }

    @Override
    public void destroy() throws Exception {
        // 释放BasicDataSource
        if (this.targetDataSources != null) {
            // Closes the original pool as well as any shadow pool, so this bean owns both; each
            // failure is swallowed so the remaining pools still close.
            for (Object object : this.targetDataSources.values()) {
                try {
                    if (object instanceof BasicDataSource) {
                        ((BasicDataSource) object).close();
                    } else if (object instanceof AutoCloseable) {
                        ((AutoCloseable) object).close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public BasicDataSource getOriginalDataSource() {
        return originalDataSource;
    }

    /**
     * Null until the first perf-test lookup finds a shadow.
     */
    public BasicDataSource getShadeDataSource() {
        return shadeDataSource;
    }
}
