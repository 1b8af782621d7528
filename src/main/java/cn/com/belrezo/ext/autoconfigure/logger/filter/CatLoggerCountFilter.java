/*
 * A logback filter that counts every event it sees as a CAT metric, keyed by log file and level,
 * and never blocks output.
 */
package cn.com.belrezo.ext.autoconfigure.logger.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.dianping.cat.Cat;

import java.io.File;

/**
 * 按日志文件和级别在CAT中计数(指标名 log.文件名.级别)；不拦截任何日志。
 */
public class CatLoggerCountFilter extends Filter<ILoggingEvent> {

    private final String fileName;

    public CatLoggerCountFilter(String file) {
        // Only the last path segment is kept. For "/data/logs/app.log" and an ERROR event, the
        // metric is "log.app.log.ERROR"; a null path gives "log.unknown.<level>".
        this.fileName = file == null ? "unknown" : new File(file).getName();
    }

    @Override
    public FilterReply decide(ILoggingEvent event) {
        try {
            Cat.logMetricForCount("log." + fileName + "." + event.getLevel());
        } catch (Throwable ignore) {
            // CAT不可用时不影响写日志
        }
        // NEUTRAL leaves the decision to later filters and the appender, so adding this filter
        // never changes what gets written.
        return FilterReply.NEUTRAL;
    }
}
