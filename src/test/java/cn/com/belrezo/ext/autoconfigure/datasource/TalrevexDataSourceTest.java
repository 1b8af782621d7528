/*
 * Checks that each talrevex.datasource.<name> group becomes a DBCP pool bean named
 * <name>DataSource and that a group without a url gets no bean. It then checks that an
 * EnvironmentChangeEvent rebinds a changed pool setting onto the live pool, and that both
 * endpoints report the pool once the main-context-refreshed event has been published.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;

import java.sql.Connection;
import java.util.Collections;

import static org.assertj.core.api.Assertions.assertThat;

class TalrevexDataSourceTest {

    @Test
    void registersPoolsRefreshesThemAndMonitorsThem() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(TalrevexDataSourceAutoConfiguration.class))
                .withPropertyValues("talrevex.datasource.order.url=jdbc:h2:mem:order", "talrevex.datasource.order.username=sa",
                        "talrevex.datasource.order.max-total=5", "talrevex.datasource.broken.username=sa")
                .run(context -> {
                    BasicDataSource ds = context.getBean("orderDataSource", BasicDataSource.class);
                    // The broken group has a username but no url, so no bean is registered for it.
                    assertThat(context.containsBean("brokenDataSource")).isFalse();
                    assertThat(ds.getMaxTotal()).isEqualTo(5);
                    try (Connection connection = ds.getConnection()) {
                        assertThat(connection.isValid(1)).isTrue();
                    }

                    // Applying the property alone does not touch the pool; the event naming the
                    // changed key triggers the rebind, after which the same pool object reports 7.
                    TestPropertyValues.of("talrevex.datasource.order.max-total=7").applyTo(context);
                    context.publishEvent(new EnvironmentChangeEvent(context, Collections.singleton("talrevex.datasource.order.max-total")));
                    assertThat(ds.getMaxTotal()).isEqualTo(7);

                    context.publishEvent(new MainContextRefreshedEvent(context));
                    assertThat(context.getBean(TalrevexDataSourceEndpoint.class).invoke()).contains("jdbc:h2:mem:order");
                    TalrevexDataSourceMonitorEndpoint monitor = context.getBean(TalrevexDataSourceMonitorEndpoint.class);
                    // The monitor fills in after the refreshed event, so this polls up to 50 times
                    // at 100 ms, about 5 seconds in all, before the final assertion.
                    for (int i = 0; i < 50 && !monitor.invoke().contains("orderDataSource"); i++) {
                        Thread.sleep(100);
                    }
                    // A maxTotal of 7 shows that the monitor reads the live pool as it stands
                    // after the rebind.
                    assertThat(monitor.invoke()).contains("orderDataSource").contains("\"maxTotal\":7");
                });
    }
}
