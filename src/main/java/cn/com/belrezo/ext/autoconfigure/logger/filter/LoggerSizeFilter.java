/*
 * A Logback filter that measures the length of each event's formatted message in characters.
 * Messages above the error threshold are rejected, and messages above the warn threshold pass with
 * a warning. Spring binds the thresholds through the setters.
 */
package cn.com.belrezo.ext.autoconfigure.logger.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Binds talrevex.logger.size-limit.* onto the thresholds; setters reject values under 1024 and keep
 * the current value.
 */
@ConfigurationProperties(prefix = "talrevex.logger.size-limit")
public class LoggerSizeFilter extends Filter<ILoggingEvent> {

    /* 默认32k, 最小1k */
    private int errorThreshold = 32 * 1024;

    /* 默认16k, 最小1k */
    private int warnThreshold = 16 * 1024;

    private static final Logger logger = LoggerFactory.getLogger("LoggerSizeFilter");

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // Exception events pass without being measured. So do events from this filter's own
        // logger, so its size reports are never checked or denied themselves.
        if (event == null
                || event.getThrowableProxy() != null // don't filter exception logs
                || event.getLoggerName().equals(logger.getName()) // filter self
        ) {
            // NEUTRAL does not accept the event; it leaves the decision to the next filters and
            // the appender.
            return FilterReply.NEUTRAL;
        }

        // to String
        int loggerSize = event.getFormattedMessage().length();
        // With the defaults, a 40000-character message is over 32768, so an error is logged and
        // the event is denied. A 20000-character message is over 16384 only, so it is logged as a
        // warning and still passes.
        if (loggerSize > errorThreshold) {
            logger.error("logsize:{} exceed talrevex.logger.size-limit.error-threshold: {}, loggerName:{}",
                    loggerSize, errorThreshold, event.getLoggerName());
            return FilterReply.DENY;
        } else if (loggerSize > warnThreshold) {
            logger.warn("logsize:{} exceed talrevex.logger.size-limit.warn-threshold: {}, loggerName:{}",
                    loggerSize, warnThreshold, event.getLoggerName());
            return FilterReply.NEUTRAL;
        } else {
            return FilterReply.NEUTRAL;
        }
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(int errorThreshold) {
        // Values under 1024 leave the field as it is, so setting 512 keeps 32768 or any value set
        // earlier. The two thresholds are checked independently of each other.
        if (errorThreshold < 1024) {
            logger.warn("property `talrevex.logger.size-limit.error-threshold={}` is invalid, will use default value{}", errorThreshold, this.errorThreshold);
            return;
        }
        this.errorThreshold = errorThreshold;
    }

    public int getWarnThreshold() {
        return warnThreshold;
    }

    public void setWarnThreshold(int warnThreshold) {
        if (warnThreshold < 1024) {
            logger.warn("property `talrevex.logger.size-limit.warn-threshold={}` is invalid, will use default value{}", warnThreshold, this.warnThreshold);
            return;
        }
        this.warnThreshold = warnThreshold;
    }
}
