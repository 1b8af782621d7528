package cn.com.belrezo.ext.autoconfigure.cloud.netflix.hystrix;

import com.netflix.hystrix.contrib.metrics.eventstream.HystrixMetricsStreamServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * hystrix.stream的servlet：响应的PrintWriter换成线程安全的{@link ThreadSafeHttpServletResponseWrapper}
 */
public class ThreadSafeHystrixMetricsStreamServlet extends HystrixMetricsStreamServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A new wrapper for each request, so a writer is shared only among the threads serving
        // that one response.
        super.doGet(request, new ThreadSafeHttpServletResponseWrapper(response));
    }
}
