/*
 * Decides for each request whether tracing runs in debug mode and hands that decision downstream
 * on a wrapped request. Debug is on when the query parameter named by ZIPKIN_MODEL equals DEBUG in
 * any letter case, or when the X-B3-Flags header is exactly "1". The wrapper carries an X-B3-Flags
 * attribute of "1" or "0", which TalrevexTraceSecondFilter reads; that filter has a higher order
 * value, so it runs later in the chain.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.zipkin;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 本Filter只在Zipkin中发挥作用.<br>
 * <p>调试模式: 在Http请求上以参数方式打开调试模式</p>
 * <pre>
 *  http://host:port/resource?_traceMode=DEBUG 打开调试模式
 *  http://host:port/resource 开启采样模式
 * </pre>
 */
@ConditionalOnClass(name = "brave.Tracer")
@Order(Ordered.HIGHEST_PRECEDENCE + 4)
public class TalrevexTraceFilter implements Filter {
    public static final String ZIPKIN_MODEL = "_traceMode";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    /**
     * 拦截请求, 获取 _traceModel, 通过 ServletRequest 属性传递, 传递到下游 Filter.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String model = request.getParameter(ZIPKIN_MODEL);
        String header = request.getHeader("X-B3-Flags");
        // Worked cases: ?_traceMode=debug with no header gives true; no parameter and a header of
        // "0" gives false; a missing parameter or header simply fails its test rather than
        // throwing.
        Boolean isDebugRunMode = StringUtils.equalsIgnoreCase(model, "DEBUG") || "1".equals(header);
        ZipkinRequest zipkinRequest = new ZipkinRequest(request);
        zipkinRequest.setDebugMode(isDebugRunMode);
        if (isDebugRunMode) {
            zipkinRequest.setAttribute("X-B3-Flags", "1");
        } else {
            zipkinRequest.setAttribute("X-B3-Flags", "0");
        }

        // The wrapped request is what later filters and the handler receive, so the attribute and
        // debug flag set above travel with it.
        filterChain.doFilter(zipkinRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
