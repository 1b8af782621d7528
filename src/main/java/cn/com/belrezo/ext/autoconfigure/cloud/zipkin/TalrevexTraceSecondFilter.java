/*
 * Runs after TalrevexTraceFilter and turns its per-request debug flag into Brave baggage on the
 * current span, so the flag spreads with the trace to other services and the trace id goes back to
 * the caller. The tracer is kept in a static field filled by Spring injection, which lets the
 * static isDebugMode be called from logging code that holds no bean reference. Requests whose URI
 * matches skipPattern are passed on untouched.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.zipkin;

import brave.Span;
import brave.Tracer;
import brave.propagation.ExtraFieldPropagation;

import java.io.IOException;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@ConditionalOnClass(name = "brave.Tracer")
@Order(Ordered.HIGHEST_PRECEDENCE + 6)
public class TalrevexTraceSecondFilter implements Filter {
    /**
     * Matched against the whole request URI, so "/app/x.png" is skipped through .*\.png, but
     * "/app/swagger-ui" is not skipped because /swagger.* must match from the start of the URI.
     */
    private Pattern skipPattern = Pattern.compile("/api-docs.*|/swagger.*|.*\\.png|.*\\.css|.*\\.js|.*\\.html|/favicon.ico|/hystrix.stream");

    private static Tracer tracer;

    @Autowired
    public void setTracer(Tracer tracer) {
        // Stored statically so that isDebugMode, called from ZipkinLogTurboFilter, can reach it;
        // until injection has run, isDebugMode returns false.
        TalrevexTraceSecondFilter.tracer = tracer;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    /**
     * 根据 X-B3-Flags 属性或 baggage 打开调试模式, 并在响应头中返回 TraceId.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) {
            throw new ServletException("Filter just supports HTTP requests");
        }

        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        boolean skip = skipPattern.matcher(httpRequest.getRequestURI()).matches();

        if (!skip && tracer.currentSpan() != null) {
            Span span = tracer.currentSpan();
            String bagFlages = ExtraFieldPropagation.get(span.context(), "X-B3-Flags");
            // A missing attribute defaults to "0", so a request that never passed
            // TalrevexTraceFilter can only turn on debug through baggage.
            String flages = (String) Optional.ofNullable(servletRequest.getAttribute("X-B3-Flags")).orElse("0");
            // Either source is enough: "1" from the first filter on this request, or baggage
            // already "1" propagated from an upstream service; the baggage is then set so
            // downstream calls inherit it.
            if (StringUtils.equalsIgnoreCase("1", flages) || StringUtils.equalsIgnoreCase("1", bagFlages)) {
                ExtraFieldPropagation.set(span.context(), "X-B3-Flags", "1");
                response.setHeader("X-B3-TraceId", span.context().traceIdString());
            }
        }

        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }

    /**
     * Reads only the baggage on the span active on the calling thread, not the request attribute;
     * it returns false when there is no tracer or no current span.
     */
    protected static Boolean isDebugMode() {
        if (tracer == null || tracer.currentSpan() == null) {
            return false;
        }
        Span span = tracer.currentSpan();
        String bagFlages = ExtraFieldPropagation.get(span.context(), "X-B3-Flags");
        return StringUtils.equalsIgnoreCase("1", bagFlages);
    }
}
