/*
 * Spring MVC interceptor that decides from the handler type whether the current request's trace is
 * kept.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 只录制由Controller方法处理的请求: 静态资源等其他处理器的请求丢弃当前录制的trace
 */
public class RecordExcludeHandlerInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Only controller methods arrive as HandlerMethod. For other handlers, such as resource
        // handlers, the active trace is discarded.
        if (!(handler instanceof HandlerMethod) && FlowReplayTrace.isTraced()) {
            FlowReplayTrace.remove();
        }
        // Always lets the request proceed. Only the recording is affected.
        return true;
    }
}
