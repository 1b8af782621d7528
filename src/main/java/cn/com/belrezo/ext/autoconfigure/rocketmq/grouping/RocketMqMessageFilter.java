package cn.com.belrezo.ext.autoconfigure.rocketmq.grouping;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter form of RocketMqServiceGroupFilter: a message that another instance hands over to
 * this one (POST /bootext/serviceGroup/rocketmqMsgDispatch) is consumed here and the result is
 * written back; other requests pass on.
 */
public class RocketMqMessageFilter extends RocketMqServiceGroupFilter implements Filter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // A request that support accepts is answered by doHandler and never reaches later filters
        // or the servlet.
        if (support(request, response)) {
            doHandler(request, response);
            return;
        }
        chain.doFilter(request, response);
    }
}
