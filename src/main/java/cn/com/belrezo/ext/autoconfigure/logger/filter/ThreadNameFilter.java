/*
 * A pass-through logback filter that fixes the thread name onto each event while the logging
 * thread still holds it.
 */
package cn.com.belrezo.ext.autoconfigure.logger.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * 在写日志的线程上取下线程名，异步输出时线程名仍是产生日志的线程；不拦截任何日志。
 */
public class ThreadNameFilter extends Filter<ILoggingEvent> {

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // The result is unused. The call matters because logback reads the current thread's name
        // lazily on first request, so it must run on the thread that logged.
        event.getThreadName();
        return FilterReply.NEUTRAL;
    }
}
