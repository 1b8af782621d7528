package cn.com.belrezo.ext.autoconfigure.perftest.log;

import cn.com.talrevex.boot.perftest.PerfTestUtils;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * In the perf-test environment, keeps the application's own log events and drops those of the
 * frameworks and clients it runs on, chosen by logger name.
 */
public class PerfTestLogNameFilter extends Filter<ILoggingEvent> {

    private static final String[] FRAMEWORK_LOGGER_PREFIXES = {
            "org.springframework.", "org.apache.", "org.hibernate.", "org.mybatis.", "org.quartz.",
            "com.netflix.", "com.alibaba.", "com.zaxxer.", "com.dianping.", "io.netty.", "io.lettuce.",
            "redis.clients.", "brave.", "feign.", "ch.qos.logback.", "cn.com.belrezo.ext."
    };

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // Outside the perf-test environment every event passes undecided, so the choice is left to
        // the other filters and to the logger levels.
        if (!PerfTestUtils.isPerfTestEnv()) {
            return FilterReply.NEUTRAL;
        }
        String loggerName = event.getLoggerName();
        for (String prefix : FRAMEWORK_LOGGER_PREFIXES) {
            // Each prefix ends in a dot, so feign.Client matches but a logger named feignx.Client
            // does not.
            if (loggerName.startsWith(prefix)) {
                return FilterReply.DENY;
            }
        }
        return FilterReply.NEUTRAL;
    }
}
