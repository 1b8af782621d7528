package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.talrevex.boot.utils.JarVersionUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringBootVersion;

/**
 * Answers /monitor/feature with the versions this server runs on (this library and Spring Boot),
 * so a monitor can tell which features an instance has; other requests pass on.
 */
public class FeatureFilter implements Filter {

    public static final String FEATURE_PATH = "/monitor/feature";

    static String features() {
        // Two lines of name=version joined by "\n", with no trailing newline.
        return "belrezo-ext=" + JarVersionUtils.getJarVersion(FeatureFilter.class) + "\nspring-boot=" + SpringBootVersion.getVersion();
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        // Strips the context path so the match holds under any context, e.g. URI
        // "/app/monitor/feature" with context "/app" gives "/monitor/feature".
        if (!FEATURE_PATH.equals(request.getRequestURI().substring(request.getContextPath().length()))) {
            chain.doFilter(req, resp);
            return;
        }
        resp.setContentType("text/plain;charset=UTF-8");
        // The chain is not called, so nothing behind this filter sees this path; the status stays
        // the default.
        resp.getWriter().write(features());
    }
}
