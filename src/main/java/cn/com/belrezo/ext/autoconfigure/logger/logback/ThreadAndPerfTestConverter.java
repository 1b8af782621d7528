/*
 * Logback converter that prints the thread name, adds ":Perf" when the current thread is in
 * perf-test mode, then appends trace id, span id and export flag from the MDC as comma-separated
 * fields, giving for example "main:Perf,abc,def,true".
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ThreadConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import cn.com.talrevex.boot.perftest.PerfTestContext;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ThreadAndPerfTestConverter extends ThreadConverter {
    private static final String TRACE_ID = "X-B3-TraceId";
    private static final String SPAN_ID = "X-B3-SpanId";
    private static final String EXPORTABLE = "X-Span-Export";

    @Override
    public String convert(ILoggingEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.convert(event));
        if (PerfTestContext.isCurrentInPerfTestMode()) {
            sb.append(":Perf");
        }

        String traceId = null;
        String spanId = null;
        String exportable = null;
        Map<String, String> mdcPropertyMap = event.getMDCPropertyMap();
        // A missing map or key gives empty fields, and trimToEmpty turns null into an empty
        // string, so output always has three commas, e.g. "main,,,".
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
