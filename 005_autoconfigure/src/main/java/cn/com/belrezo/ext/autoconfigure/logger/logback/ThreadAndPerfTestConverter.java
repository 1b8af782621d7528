/*
 * Extends Logback's thread-name conversion so that one pattern token prints the thread name, then
 * the trace id, span id and export flag from the event's MDC, then the local IP, all separated by
 * commas.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback;

import ch.qos.logback.classic.pattern.ThreadConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import cn.com.talrevex.boot.utils.NetUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 打印线程、跟踪信息和本地IP
 *
 */
public class ThreadAndPerfTestConverter extends ThreadConverter {
    private static final String TRACE_ID = "X-B3-TraceId";
    private static final String SPAN_ID = "X-B3-SpanId";
    private static final String EXPORTABLE = "X-Span-Export";

    @Override
    public String convert(ILoggingEvent event) {
        StringBuilder sb = new StringBuilder();

        // 默认的 %t
        sb.append(super.convert(event));

        // X-B3-TraceId、X-B3-SpanId、X-Span-Export存放在MDC中，缺失时输出空串
        String traceId = null, spanId = null, exportable = null;
        // If the MDC map is null, all three values stay null and trimToEmpty turns them into empty
        // strings, so the output always has five fields; for example, thread main with no MDC
        // gives "main,,,," followed by the IP.
        Map<String, String> mdcPropertyMap = event.getMDCPropertyMap();
        if (mdcPropertyMap != null) {
            traceId = event.getMDCPropertyMap().getOrDefault(TRACE_ID, "");
            spanId = event.getMDCPropertyMap().getOrDefault(SPAN_ID, "");
            exportable = event.getMDCPropertyMap().getOrDefault(EXPORTABLE, "");
        }
        sb.append(",").append(StringUtils.trimToEmpty(traceId));
        sb.append(",").append(StringUtils.trimToEmpty(spanId));
        sb.append(",").append(StringUtils.trimToEmpty(exportable));
        sb.append(",").append(NetUtils.getLocalIp()); // 本地IP，不带port

        return sb.toString();
    }
}
