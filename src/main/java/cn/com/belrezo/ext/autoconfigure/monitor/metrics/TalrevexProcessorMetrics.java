/*
 * Publishes one Micrometer gauge whose every sample runs top for process 1 in a shell and parses
 * its CPU column, yielding NaN when that fails.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.metrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor相关指标
 */
public class TalrevexProcessorMetrics implements MeterBinder {

    private static final Logger logger = LoggerFactory.getLogger(TalrevexProcessorMetrics.class);

    private double getCpuUsage(Runtime runtime) {
        try {
            // Top runs once in batch mode for PID 1; the first awk keeps the ninth field of each
            // line and the second keeps only the last line.
            Process process = runtime.exec(new String[]{"/bin/sh", "-c", "top -b -n 1 -p 1 | awk '{print $9}' | awk 'END {print}'"});
            // Double.parseDouble trims surrounding whitespace, so output such as "12.5\n" parses
            // to 12.5.
            return Double.parseDouble(IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            logger.warn("在容器中执行top后获取的java进程的cpu使用率失败", t);
            // Any failure, whether exec or parsing, reports NaN rather than throwing to the
            // registry.
            return Double.NaN;
        }
    }


    @Override
    public void bindTo(MeterRegistry registry) {
        Runtime runtime = Runtime.getRuntime();

        // The registry calls getCpuUsage on each read, so each scrape starts a new shell process.
        Gauge.builder("talrevex.process.cpu.usage", runtime, this::getCpuUsage)
            .description("在容器中执行top后获取的java进程的cpu使用率")
            .register(registry);
    }
}
