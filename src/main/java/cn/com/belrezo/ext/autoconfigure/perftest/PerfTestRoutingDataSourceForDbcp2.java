/*
 * Overrides the two hooks of PerfTestRoutingDataSource for a commons-dbcp2 BasicDataSource. One
 * hook reads the pool's JDBC URL. The other builds a second pool with the same driver, login and
 * pool settings but another URL.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestFootMarker;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.core.env.Environment;

/**
 * Routing data source over a dbcp2 pool; the shadow pool is a copy of the original pool's
 * settings pointed at the shadow database URL.
 */
public class PerfTestRoutingDataSourceForDbcp2 extends PerfTestRoutingDataSource<BasicDataSource> {

    public PerfTestRoutingDataSourceForDbcp2(BasicDataSource originalDataSource, Environment environment, PerfTestFootMarker perfTestFootMarker) {
        super(originalDataSource, environment, perfTestFootMarker);
    }

    @Override
    protected String getJdbcUrl(BasicDataSource dataSource) {
        // dbcp2 calls the JDBC URL getUrl, where Hikari's name is getJdbcUrl.
        return dataSource.getUrl();
    }

    @Override
    protected BasicDataSource copyDataSource(String url, BasicDataSource originalDataSource) {
        // A new BasicDataSource opens no connection until its first getConnection, so building it
        // here does not reach the shadow database yet.
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(originalDataSource.getDriverClassName());
        // The URL is the only setting that differs from the original, so the shadow database must
        // accept the same user and password.
        ds.setUrl(url);
        ds.setUsername(originalDataSource.getUsername());
        ds.setPassword(originalDataSource.getPassword());
        ds.setInitialSize(originalDataSource.getInitialSize());
        ds.setMaxTotal(originalDataSource.getMaxTotal());
        ds.setMaxIdle(originalDataSource.getMaxIdle());
        ds.setMinIdle(originalDataSource.getMinIdle());
        ds.setMaxWaitMillis(originalDataSource.getMaxWaitMillis());
        ds.setValidationQuery(originalDataSource.getValidationQuery());
        ds.setTestOnBorrow(originalDataSource.getTestOnBorrow());
        ds.setTestWhileIdle(originalDataSource.getTestWhileIdle());
        // Settings not copied in this list take dbcp2's defaults on the new pool.
        ds.setConnectionInitSqls(originalDataSource.getConnectionInitSqls());
        ds.setDefaultAutoCommit(originalDataSource.getDefaultAutoCommit());
        return ds;
    }
}
