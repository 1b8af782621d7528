package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestFootMarker;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import org.springframework.core.env.Environment;

/**
 * Routing data source over a Hikari pool; the shadow pool is a copy of the original pool's
 * settings pointed at the shadow database URL.
 */
public class PerfTestRoutingDataSourceForHikari extends PerfTestRoutingDataSource<HikariDataSource> {

    public PerfTestRoutingDataSourceForHikari(HikariDataSource originalDataSource, Environment environment, PerfTestFootMarker perfTestFootMarker) {
        super(originalDataSource, environment, perfTestFootMarker);
    }

    @Override
    protected String getJdbcUrl(HikariDataSource dataSource) {
        return dataSource.getJdbcUrl();
    }

    @Override
    protected HikariDataSource copyDataSource(String url, HikariDataSource originalDataSource) {
        HikariConfig config = new HikariConfig();
        // The copy must come before the two setters below, because copyStateTo overwrites every
        // field of config, including the JDBC URL and the pool name.
        originalDataSource.copyStateTo(config);
        config.setJdbcUrl(url);
        // The "-perf" suffix keeps the two pool names distinct, so "orders" becomes "orders-perf".
        config.setPoolName(originalDataSource.getPoolName() + "-perf");
        // Building from a config creates the pool here, not on first getConnection.
        return new HikariDataSource(config);
    }
}
