/*
 * Logback filter that returns NEUTRAL outside the perf-test environment, leaving the decision to
 * later filters, and DENY inside it, dropping every event on its appender.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import cn.com.talrevex.boot.perftest.PerfTestUtils;

/**
 * @description 屏蔽压测环境中的非业务日志
 */
public class PerfTestLogDenyFilter extends Filter<ILoggingEvent> {
    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (!PerfTestUtils.isPerfTestEnv()) {
            return FilterReply.NEUTRAL;
        }
        return FilterReply.DENY;
    }
}
