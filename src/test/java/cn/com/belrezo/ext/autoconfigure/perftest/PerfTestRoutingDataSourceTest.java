package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import com.zaxxer.hikari.HikariDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.env.MockEnvironment;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

class PerfTestRoutingDataSourceTest {

    private static final String REAL_URL = "jdbc:h2:mem:/t05real;DB_CLOSE_DELAY=-1";
    private static final String SHADOW_URL = "jdbc:h2:mem:/t05shadow;DB_CLOSE_DELAY=-1";

    @AfterEach
    void clearMark() {
        InternalPerfTestContext.markAsNormal();
    }

    private static HikariDataSource pool(String url, String who) {
        HikariDataSource ds = new HikariDataSource();
        ds.setJdbcUrl(url);
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("create table if not exists t (who varchar(20))");
        jdbc.update("insert into t values (?)", who);
        return ds;
    }

    @Test
    void perfTestThreadReadsAndWritesTheShadowDatabase() throws Exception {
        HikariDataSource real = pool(REAL_URL, "real");
        pool(SHADOW_URL, "shadow").close();
        MockEnvironment environment = new MockEnvironment()
                .withProperty("spring.datasource.url", REAL_URL)
                .withProperty("spring.datasource.url.shade", SHADOW_URL);
        PerfTestFootMarker marker = mock(PerfTestFootMarker.class);
        PerfTestRoutingDataSourceForHikari routing = new PerfTestRoutingDataSourceForHikari(real, environment, marker);
        routing.afterPropertiesSet();
        JdbcTemplate jdbc = new JdbcTemplate(routing);
        try {
            assertThat(jdbc.queryForList("select who from t", String.class)).containsExactly("real");

            InternalPerfTestContext.markAsPerfTest("scene1", false);
            jdbc.update("insert into t values (?)", "perf");
            assertThat(jdbc.queryForList("select who from t", String.class)).containsExactly("shadow", "perf");
            verify(marker, atLeastOnce()).markDb(SHADOW_URL);

            InternalPerfTestContext.markAsNormal();
            assertThat(jdbc.queryForList("select who from t", String.class)).containsExactly("real");
        } finally {
            routing.destroy();
        }
    }
}
