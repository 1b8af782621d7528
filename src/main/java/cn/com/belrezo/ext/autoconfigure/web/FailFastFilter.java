/*
 * Servlet filter that throws RejectedExecutionException when the current thread's name starts with
 * "HttpFailFastThread", and otherwise passes the request down the chain unchanged; init and
 * destroy do nothing.
 */
package cn.com.belrezo.ext.autoconfigure.web;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Rejects requests that are being handled by a fail-fast thread.
 */
public class FailFastFilter implements Filter {

    public static final String SERVER_IS_BUSY_NOW = "server is busy now";

    @Override
    public void init(FilterConfig filterConfig) {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        // The check looks only at the thread name prefix. A thread named "HttpFailFastThread-1" is
        // rejected before any later filter or servlet runs, while "http-nio-1" proceeds.
        if (Thread.currentThread().getName().startsWith("HttpFailFastThread")) {
            throw new RejectedExecutionException(SERVER_IS_BUSY_NOW);
        }

        chain.doFilter(request, response);

    }

    @Override
    public void destroy() {

    }
}
