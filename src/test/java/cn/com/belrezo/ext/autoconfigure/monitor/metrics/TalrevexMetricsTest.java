/*
 * Starts Micrometer's metrics and simple-export auto-configurations together with the Talrevex
 * metrics auto-configuration. It then reads the custom process CPU gauge from the resulting
 * MeterRegistry.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.export.simple.SimpleMetricsExportAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

class TalrevexMetricsTest {

    @Test
    void processCpuUsageIsReadFromTop() {
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(MetricsAutoConfiguration.class,
                SimpleMetricsExportAutoConfiguration.class, TalrevexMetricsAutoConfiguration.class))
                .run(context -> {
                    // get(...).gauge() fails if no gauge named talrevex.process.cpu.usage was
                    // registered, so this line also checks that the meter exists.
                    double usage = context.getBean(MeterRegistry.class).get("talrevex.process.cpu.usage").gauge().value();
                    // isNotNaN rules out a gauge that produced no number; usage may legitimately
                    // be 0.0 on an idle process.
                    assertThat(usage).isNotNaN().isGreaterThanOrEqualTo(0.0);
                });
    }
}
