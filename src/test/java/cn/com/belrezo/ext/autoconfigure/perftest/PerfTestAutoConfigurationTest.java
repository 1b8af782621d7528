package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.belrezo.ext.autoconfigure.data.etcd.client.EtcdKVClientDelegate;
import cn.com.belrezo.ext.autoconfigure.initserver.BeanPostProcessorOfSpecified;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestFilter;
import cn.com.belrezo.ext.autoconfigure.perftest.filter.PerfTestFootFilter;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

/**
 * Both perf-test auto-configurations, switched on by the autoconfig/perftest.properties resource,
 * start in one context: the request filter is registered and the data source is routed to its
 * shadow for perf-test threads only.
 */
class PerfTestAutoConfigurationTest {

    private static final String REAL_URL = "jdbc:h2:mem:/ptacreal;DB_CLOSE_DELAY=-1";
    private static final String SHADOW_URL = "jdbc:h2:mem:/ptacshadow;DB_CLOSE_DELAY=-1";

    @TempDir
    Path resources;

    @Test
    void perfTestAutoConfigurationsStartTogetherAndRouteTheDataSource() throws Exception {
        Files.createDirectories(resources.resolve("autoconfig"));
        Files.write(resources.resolve("autoconfig/perftest.properties"), new byte[0]);
        ClassLoader loader = new URLClassLoader(new URL[]{resources.toUri().toURL()}, getClass().getClassLoader());
        new WebApplicationContextRunner()
                .withClassLoader(loader)
                .withConfiguration(AutoConfigurations.of(PerfTestAutoConfiguration.class, TalrevexPerftestAutoConfiguration.class))
                .withPropertyValues("demo.url=" + REAL_URL, "demo.url.shade=" + SHADOW_URL)
                .withBean(BeanPostProcessorOfSpecified.class)
                .withBean(EtcdKVClientDelegate.class, () -> mock(EtcdKVClientDelegate.class))
                .withBean("dataSource", DataSource.class, () -> {
                    BasicDataSource ds = new BasicDataSource();
                    ds.setUrl(REAL_URL);
                    return ds;
                })
                .run(context -> {
                    assertThat(context).hasNotFailed().hasSingleBean(PerfTestFilter.class);
                    DataSource dataSource = context.getBean("dataSource", DataSource.class);
                    assertThat(dataSource).isInstanceOf(PerfTestRoutingDataSourceForDbcp2.class);
                    assertThat(url(dataSource)).endsWith("/ptacreal");
                    InternalPerfTestContext.markAsPerfTest("scene1", false);
                    try {
                        assertThat(url(dataSource)).endsWith("/ptacshadow");
                    } finally {
                        InternalPerfTestContext.markAsNormal();
                    }
                });
    }

    @Test
    void footFilterTakesTheMarkerOfItsOwnConfigurationBesideTheOlderOne() {
        cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker marker = mock(cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker.class);
        new ApplicationContextRunner()
                .withBean("perfTestFootMarker", PerfTestFootMarker.class, () -> mock(PerfTestFootMarker.class))
                .withBean("newPerfTestFootMarker", cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker.class, () -> marker)
                .withBean(PerfTestFootFilter.class)
                .run(context -> {
                    assertThat(context).hasNotFailed();
                    assertThat(ReflectionTestUtils.getField(context.getBean(PerfTestFootFilter.class), "perfTestFootMarker")).isSameAs(marker);
                });
    }

    private static String url(DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection()) {
            return connection.getMetaData().getURL();
        }
    }
}
