/*
 * Extends logback's thread-name conversion so one pattern field shows the thread name, a perf-test
 * marker and three MDC tracing values. With thread main in perf-test mode and MDC trace a1, span
 * b2 and export true, the result is main:Perf,a1,b2,true.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ThreadConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import cn.com.talrevex.boot.perftest.PerfTestContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ThreadAndPerfTestConverter extends ThreadConverter {

    private static String TRACE_ID = "X-B3-TraceId";
    private static String SPAN_ID = "X-B3-SpanId";
    private static String EXPORTABLE = "X-Span-Export";

    @Override
    public String convert(ILoggingEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.convert(event));
        if (PerfTestContext.isCurrentInPerfTestMode()) {
            sb.append(":Perf");
        }

        Map<String, String> mdcPropertyMap = event.getMDCPropertyMap();

        // Without an MDC map all three stay null and trimToEmpty turns them into empty text, so
        // the fields keep their positions, e.g. worker-1,,,
        String traceId = null, spanId = null,exportable = null;
        if (mdcPropertyMap != null) {
            traceId = event.getMDCPropertyMap().getOrDefault(TRACE_ID, "");
            spanId = event.getMDCPropertyMap().getOrDefault(SPAN_ID, "");
            exportable = event.getMDCPropertyMap().getOrDefault(EXPORTABLE, "");
        }
        sb.append(",").append(StringUtils.trimToEmpty(traceId));
        sb.append(",").append(StringUtils.trimToEmpty(spanId));
        sb.append(",").append(StringUtils.trimToEmpty(exportable));
        return sb.toString();
    }
}
