/*
 * Logback filter that answers DENY for every logging event, so an appender it is attached to
 * writes nothing.
 */
package cn.com.belrezo.ext.autoconfigure.logger.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 过滤所有的日志事件
 */
public class DenyFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent iLoggingEvent) {
        return FilterReply.DENY;
    }
}
