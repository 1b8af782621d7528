/*
 * A Logback converter that prints the class name of the event's throwable, or an empty string when
 * the event has none.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * logback输出异常的Exception类型
 *
 */
public class ExceptionTypeConverter extends ClassicConverter {
    @Override
    public String convert(ILoggingEvent iLoggingEvent) {
        if (iLoggingEvent.getThrowableProxy() == null) {
            return "";
        }
        return iLoggingEvent.getThrowableProxy().getClassName();
    }
}
