/*
 * Servlet filter that calls markApp() on the marker bean named "newPerfTestFootMarker" when
 * PerfTestUtils.isPerfTestEnv() returns true, then always hands the request and response on to the
 * chain.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.filter;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestFootMarker;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PerfTestFootFilter implements Filter {

    @Resource(name = "newPerfTestFootMarker")
    private PerfTestFootMarker perfTestFootMarker;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
        ServletException {
        if (PerfTestUtils.isPerfTestEnv()) {
            perfTestFootMarker.markApp();
        }
        // Reached in both branches, so the chain continues whether or not marking ran.
        chain.doFilter(request, response);
    }
}
