/*
 * Exercises logback parts on their own, without a Spring context: the thread-and-trace converter,
 * the two exception converters, the message size filter and the GC log endpoints. Every event
 * comes from the event helper, so all are ERROR events on the same logger. State that outlives a
 * test is reset in finally blocks: the MDC, the perf-test mode and a file written into the GC log
 * directory.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.spi.FilterReply;

import cn.com.belrezo.ext.autoconfigure.logger.filter.LoggerSizeFilter;
import cn.com.belrezo.ext.autoconfigure.logger.gclog.GclogDownloadMvcEndpoint;
import cn.com.belrezo.ext.autoconfigure.logger.gclog.GclogEndpoint;
import cn.com.belrezo.ext.autoconfigure.logger.logback.ExceptionInOneLineConverter;
import cn.com.belrezo.ext.autoconfigure.logger.logback.ExceptionTypeConverter;
import cn.com.belrezo.ext.autoconfigure.logger.logback.ThreadAndPerfTestConverter;
import cn.com.talrevex.boot.perftest.PerfTestContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class LogbackPartsTest {

    /**
     * Builds an ERROR event on logger demo of the running logback context; the argument array is
     * null, so the message text is used exactly as given.
     */
    private static LoggingEvent event(String message, Throwable t) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        return new LoggingEvent("x", context.getLogger("demo"), Level.ERROR, message, t, null);
    }

    @Test
    void threadConverterAddsPerfMarkAndTraceIds() {
        ThreadAndPerfTestConverter converter = new ThreadAndPerfTestConverter();
        MDC.put("X-B3-TraceId", "t1");
        try {
            // With only the trace id in the MDC, the expected output is the thread name, then t1,
            // then two empty comma-separated fields.
            assertThat(converter.convert(event("m", null))).isEqualTo(Thread.currentThread().getName() + ",t1,,");
            PerfTestContext._setPerfTestMode(true);
            // Turning perf-test mode on is expected to append :Perf to the thread name, ahead of
            // the first comma.
            assertThat(converter.convert(event("m", null))).startsWith(Thread.currentThread().getName() + ":Perf,");
        } finally {
            // Resetting the mode and clearing the MDC keeps this state from showing up in later
            // tests on the same thread.
            PerfTestContext._setPerfTestMode(null);
            MDC.clear();
        }
    }

    @Test
    void exceptionConvertersGiveTypeAndOneLineTrace() {
        LoggingEvent failed = event("boom", new IllegalStateException("bad \"value\""));
        ExceptionInOneLineConverter oneLine = new ExceptionInOneLineConverter();
        // The converter gets the logger context and is started before convert is called, as
        // logback converters expect.
        oneLine.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        oneLine.start();
        String trace = oneLine.convert(failed);
        // The whole trace must fit on one line: line breaks become the two characters \n, tabs
        // become \t and quotes are escaped, so "bad \"value\"" comes out as bad \"value\".
        assertThat(trace).doesNotContain("\n").contains("bad \\\"value\\\"").contains("\\n\\tat ");
        assertThat(new ExceptionTypeConverter().convert(failed)).isEqualTo("java.lang.IllegalStateException");
        // An event without a throwable gives an empty string rather than null.
        assertThat(new ExceptionTypeConverter().convert(event("ok", null))).isEmpty();
    }

    @Test
    void sizeFilterDropsOversizedMessagesButKeepsExceptionsAndIgnoresTinyLimits() {
        LoggerSizeFilter filter = new LoggerSizeFilter();
        filter.setErrorThreshold(2048);
        filter.setWarnThreshold(10);
        // A warn threshold of 10 is not kept; the getter reports 16 * 1024 = 16384 instead.
        assertThat(filter.getWarnThreshold()).isEqualTo(16 * 1024);
        // The ERROR events here are measured against the 2048 set above: 2049 characters are
        // denied, while exactly 2048 stay neutral, so the limit is inclusive.
        assertThat(filter.decide(event(StringUtils.repeat('a', 2049), null))).isEqualTo(FilterReply.DENY);
        assertThat(filter.decide(event(StringUtils.repeat('a', 2048), null))).isEqualTo(FilterReply.NEUTRAL);
        // A message twice the limit still passes when it carries an exception.
        assertThat(filter.decide(event(StringUtils.repeat('a', 4096), new RuntimeException()))).isEqualTo(FilterReply.NEUTRAL);
    }

    @Test
    void gclogEndpointsListAndGuardTheGcLogDirectory() throws Exception {
        // A small GC log is written into the real GC log directory so both endpoints have a file
        // to find.
        File gcLog = new File(GclogEndpoint.GCLOG_PATH, "gc-logback-parts-test.log");
        Files.write(gcLog.toPath(), ("Java HotSpot(TM) 64-Bit Server VM, heap and flags\n2026-01-02T03:04:05.000+0000: 1.0: [GC]\n"
                + "2026-01-02T03:09:05.000+0000: 2.0: [GC]\n").getBytes(StandardCharsets.UTF_8));
        try {
            assertThat(new GclogEndpoint().getAllGcLogFiles()).containsValue(gcLog.getAbsolutePath());
            GclogDownloadMvcEndpoint download = new GclogDownloadMvcEndpoint();
            assertThat(download.gclogDownload(gcLog.getAbsolutePath()).exists()).isTrue();
            // A path outside the directory is refused.
            assertThatThrownBy(() -> download.gclogDownload("/etc/passwd")).isInstanceOf(UnsupportedOperationException.class);
            // This path begins with the GC log directory but climbs out through .., so the
            // endpoint must resolve the path before checking it; a plain prefix match would accept
            // it.
            assertThatThrownBy(() -> download.gclogDownload(GclogEndpoint.GCLOG_PATH + "/a/../../etc/passwd"))
                    .isInstanceOf(UnsupportedOperationException.class);
        } finally {
            Files.deleteIfExists(gcLog.toPath());
        }
    }
}
