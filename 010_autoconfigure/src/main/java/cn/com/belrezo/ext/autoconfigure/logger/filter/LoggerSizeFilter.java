/*
 * Logback filter that drops log events whose formatted message is longer than a character limit,
 * with both limits bound from Spring properties under the annotated prefix. Null events, events
 * carrying a throwable and the filter's own reports always pass as NEUTRAL, whatever their length.
 */
package cn.com.belrezo.ext.autoconfigure.logger.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "talrevex.logger.size-limit")
public class LoggerSizeFilter extends Filter<ILoggingEvent> {

    private int errorThreshold = 32 * 1024;
    private int warnThreshold = 16 * 1024;
    private static final Logger logger = LoggerFactory
            .getLogger("LoggerSizeFilter");

    @Override
    public FilterReply decide(ILoggingEvent event) {

        // The filter reports through its own logger, so skipping that logger name keeps a report
        // about an oversized message from being checked again.
        if (event == null || event.getThrowableProxy() != null || event.getLoggerName().equals(logger.getName())) {
            return FilterReply.NEUTRAL;
        }

        // Counts characters of the message after parameter substitution, not bytes; with defaults,
        // a 40000-character message exceeds 32768 and is denied.
        int loggerSize = event.getFormattedMessage().length();
        if (loggerSize > errorThreshold) {
            logger.warn("logsize:{} exceed talrevex.logger.size-limit.error-threshold: {}, loggerName:{}",
                    loggerSize, errorThreshold, event.getLoggerName());
            return FilterReply.DENY;
        }

        // Between the two limits the message is only reported and still passes; with defaults,
        // 20000 characters lands here.
        if (loggerSize > warnThreshold) {
            logger.error("logsize:{} exceed talrevex.logger.size-limit.warn-threshold: {}, loggerName:{}",
                    loggerSize, warnThreshold, event.getLoggerName());
            return FilterReply.NEUTRAL;
        }
        return FilterReply.NEUTRAL;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(final int errorThreshold) {
        // Values below 1024 are ignored, so the field keeps its current value, which is 32768
        // unless an earlier call changed it.
        if (errorThreshold < 1024) {
            logger.warn("property `talrevex.logger.size-limit.error-threshold={}` is invalid, will use default value{}",
                    errorThreshold, this.errorThreshold);
            return;
        }
        this.errorThreshold = errorThreshold;
    }

    public int getWarnThreshold() {
        return warnThreshold;
    }

    public void setWarnThreshold(final int warnThreshold) {
        // Same rule as the error threshold: below 1024 is rejected and the current value stays.
        if (warnThreshold < 1024) {
            logger.warn("property `talrevex.logger.size-limit.warn-threshold={}` is invalid, will use default value{}",
                    warnThreshold, this.warnThreshold);
            return;
        }
        this.warnThreshold = warnThreshold;
    }
}
