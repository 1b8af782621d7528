/*
 * Turns Logback's extended stack trace into a single line that can sit inside a quoted field. Each
 * line break becomes the literal characters \n\t, and each double quote is escaped with a
 * backslash.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ExtendedThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;

import org.apache.commons.lang3.StringUtils;

public class ExceptionInOneLineConverter extends ExtendedThrowableProxyConverter {
    protected static final String SEPARATOR = "\\n\\t";

    @Override
    public String convert(ILoggingEvent iLoggingEvent) {
        String stackTrace = super.convert(iLoggingEvent);
        if (stackTrace != null) {
            // The line break plus tab is listed first, so a tie at the same position replaces both
            // as one SEPARATOR and leaves no stray tab. A null trace is returned unchanged.
            stackTrace = StringUtils.replaceEach(stackTrace, new String[]{CoreConstants.LINE_SEPARATOR + '\t', CoreConstants.LINE_SEPARATOR, "\""}, new String[]{SEPARATOR, SEPARATOR, "\\\""});
        }
        return stackTrace;
    }
}
