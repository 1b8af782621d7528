/*
 * Binds the group key from the request header for the length of one request. The ordered handlers
 * are asked first, and the first one that supports the request takes over instead of the rest of
 * the chain.
 */
package cn.com.belrezo.ext.autoconfigure.grouping.filter;

import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * 服务分组的servlet过滤器：把请求头中的分组key放入{@link ServiceGroupContext}，请求结束后清除；
 * 如有{@link ServiceGroupHandler}支持该请求，则交给它处理，不再继续过滤链。
 */
public class ServiceGroupFilter implements Filter {

    public static final String SERVICE_GROUP_KEY_HEADER = "_talrevexServiceGroupKey";

    /**
     * Empty by default, so when no handler beans exist every request goes straight down the chain.
     */
    private List<ServiceGroupHandler> handlers = Collections.emptyList();

    @Autowired(required = false)
    public void setHandlers(List<ServiceGroupHandler> handlers) {
        // Sorting honours @Order and Ordered, so the handler with the lowest order value is asked
        // first; the injected list is sorted in place.
        AnnotationAwareOrderComparator.sort(handlers);
        this.handlers = handlers;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        ServiceGroupContext.setGroupKey(request.getHeader(SERVICE_GROUP_KEY_HEADER));
        try {
            for (ServiceGroupHandler handler : handlers) {
                if (handler.support(request, response)) {
                    handler.doHandler(request, response);
                    // Returning here skips chain.doFilter entirely, but the finally block still
                    // clears the key.
                    return;
                }
            }
            chain.doFilter(request, response);
        } finally {
            // Cleared in finally so the key does not outlive this request, even when a handler or
            // the chain throws.
            ServiceGroupContext.removeGroupKey();
        }
    }
}
