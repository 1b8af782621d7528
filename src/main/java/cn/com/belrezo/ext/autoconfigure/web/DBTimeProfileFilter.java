package cn.com.belrezo.ext.autoconfigure.web;

import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Times each request with {@link DBTimeProfile}: a request slower than the current thread's
 * threshold is logged as a warning under its URI.
 */
public class DBTimeProfileFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        DBTimeProfile.start();
        try {
            chain.doFilter(request, response);
        } finally {
            // In finally, so the timing started above is always ended, also when the chain throws;
            // the cast assumes an HTTP request.
            DBTimeProfile.end(((HttpServletRequest) request).getRequestURI());
        }
    }
}
