package cn.com.belrezo.ext.autoconfigure.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers /monitor/check from {@link ServerStatusHolder}: 200 "OK" while the server is in service,
 * 503 "OutOfService" before warm-up ends and once graceful close has begun. Other /monitor paths
 * pass on.
 */
public class BootMonitorCheckFilter implements Filter {

    public static final String MONITOR_CHECK_PATH = "/monitor/check";

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        // The context path is stripped first, so "/app/monitor/check" matches under context
        // "/app". The match is exact, so a trailing slash passes the request on.
        if (!MONITOR_CHECK_PATH.equals(request.getRequestURI().substring(request.getContextPath().length()))) {
            chain.doFilter(req, resp);
            return;
        }
        HttpServletResponse response = (HttpServletResponse) resp;
        boolean inService = ServerStatusHolder.isInService();
        response.setStatus(inService ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        response.setContentType("text/plain;charset=UTF-8");
        // The chain is not called, so the response ends here for the check path.
        response.getWriter().write(inService ? "OK" : "OutOfService");
    }
}
