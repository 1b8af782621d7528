/*
 * Servlet filter that records eligible HTTP requests. When canRecord passes, it wraps the request
 * and response so their bodies can be read after the chain, starts a trace with a SpringMvc span,
 * and runs the rest of the chain on the wrappers. Once the chain returns or throws, tryStoreTrace
 * checks that the response body is JSON, fills in the response and the best-matching pattern, and
 * queues the trace on the RecordContext. Requests that fail canRecord pass through with their
 * original objects.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import cn.com.talrevex.wolf.perf.timeprofile.DBTimeProfile;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayConstants;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler.RecordSampler;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpringMvcFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.BodyReaderHttpServletRequestWrapper;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.BodyWriterHttpServletResponseWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerMapping;

/**
 * SpringMvc 请求录制过滤器
 */
public class RecordSpringMvcFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(RecordSpringMvcFilter.class);
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; a larger declared Content-Length excludes the request.
     */
    private static final long MAX_CONTENT_LENGTH = 10 * 1024L * 1024L;
    @Resource
    private RecordSampler recordSampler;//录制采样器

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Assumes HTTP servlet objects; a non-HTTP request or response fails this cast.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        SpringMvcFlowReplaySpan mainSpan = null;
        BodyReaderHttpServletRequestWrapper requestWrapper = null;
        BodyWriterHttpServletResponseWrapper responseWrapper = null;
        if (canRecord(req)) {
            // Wrappers are created only for selected requests; tryStoreTrace later uses their
            // non-null state to decide whether to store anything.
            requestWrapper = new BodyReaderHttpServletRequestWrapper(req);
            responseWrapper = new BodyWriterHttpServletResponseWrapper(resp);
            try {
                //初始化Span
                //清空当前Span环境
                FlowReplayTrace.cleanRecordEnv();
                //创建新的Span
                mainSpan = SpringMvcFlowReplaySpan.createSpan(requestWrapper);
                //创建新的Trace
                FlowReplayTrace.createTrace(mainSpan);
                mainSpan.setTraceId(FlowReplayTrace.getCurrentTraceId());
            } catch (Exception e) {
                // A failed span setup is only logged. The request still runs on the wrappers, and
                // tryStoreTrace skips queuing when mainSpan is null.
                log.error("SpringMvcFlowReplaySpan_createSpan_error", e);
            }
            //清除当前线程的忽略子调用标记
            IgnoreSubInvokesContext.unmark();
        }
        //下行，执行链下传
        try {
            //SpringMvc中配置的拦截器从这里会走进去
            chain.doFilter(requestWrapper == null ? req : requestWrapper, responseWrapper == null ? resp : responseWrapper);
        } finally {
            //上行，采集返回
            tryStoreTrace(mainSpan, requestWrapper, responseWrapper);
        }
    }

    public void destroy() {
    }


    /**
     * 是否能录制
     */
    private boolean canRecord(HttpServletRequest request) {
        // Cheap header and URI checks come first; the sampler is asked only for requests that pass
        // every other check.
        if (!RecordContextHolder.isRecording()) {
            return false;
        }
        if (isFeignRequest(request)) {
            //rpc请求 X-Rpc : true
            return false;
        }
        // An exact match on the request URI against a fixed exclusion set.
        if (FlowReplayConstants.HTTP_EXCLUDE_URI.contains(request.getRequestURI())) {
            return false;
        }
        if (!canRequestContentRecord(request)) {
            //请求内容的条件判断
            return false;
        }
        //采样频率判断
        return recordSampler.isSampled();
    }

    private void tryStoreTrace(SpringMvcFlowReplaySpan mainSpan, BodyReaderHttpServletRequestWrapper requestWrapper,
                               BodyWriterHttpServletResponseWrapper responseWrapper) {
        // Null wrappers mean the request was never selected, so there is no trace to store or
        // clear.
        if (requestWrapper == null || responseWrapper == null) {
            return;
        }
        try {
            //设置profile日志耗时阈值
            DBTimeProfile.setCurrentThreshold(1000000);
            byte[] responseBody = responseWrapper.getResponseBody();
            //响应内容的条件判断
            if (!canResponseContentRecord(responseWrapper, responseBody)) {
                // Returning here still runs the finally block, which clears the thread's trace.
                return;
            }
            RecordContext context = RecordContextHolder.getRecordContext();
            if (context == null || mainSpan == null) {
                return;//没有录制, 或者初始化mainSpan失败就不记录了
            }
            //收集响应
            mainSpan.setResponseBody(responseBody);
            //response结束后再设置spring最佳匹配请求路径
            mainSpan.setSpringBestMatchingUri((String) requestWrapper.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE));
            FlowReplayTrace trace = FlowReplayTrace.get();
            if (trace != null) {
                //本次请求成功记录，将其加入待发送队列
                context.offerTrace(trace);
            }
        } catch (Throwable t) {
            log.error("tryStoreTrace_error", t);
        } finally {
            //清除当前线程的录制上下文
            FlowReplayTrace.remove();
        }
    }

    private boolean canResponseContentRecord(HttpServletResponse response, byte[] responseBody) {
        String contentType = response.getContentType();
        //Content-Type为空或为text/plain时校验内容是否为json，否则要求是application/json
        if (contentType == null || contentType.contains("text/plain")) {
            // The body is decoded as UTF-8 whatever charset was declared. For example, with no
            // Content-Type a body of {"a":1} is recorded, while a body of ok is not.
            return FlowReplayUtils.isJSONValid(new String(responseBody, StandardCharsets.UTF_8));
        }
        // contains lets values with parameters through, for example
        // application/json;charset=UTF-8.
        return contentType.contains("application/json");
    }

    private boolean canRequestContentRecord(HttpServletRequest request) {
        String contentType = request.getHeader(HttpHeaders.CONTENT_TYPE);
        if (contentType == null) {
            // A request without a Content-Type header, such as a typical GET, is always allowed,
            // and its Content-Length is not checked.
            return true;
        }
        String contentLengthStr = request.getHeader(HttpHeaders.CONTENT_LENGTH);
        // A missing or blank length counts as 0. A non-numeric value makes Long.valueOf throw
        // NumberFormatException, which leaves doFilter through canRecord.
        long contentLength = StringUtils.isBlank(contentLengthStr) ? 0 : Long.valueOf(contentLengthStr);
        // For example, any multipart/form-data request is rejected whatever its size; a 5 MB JSON
        // body passes and an 11 MB one does not.
        return !contentType.contains(MediaType.MULTIPART_FORM_DATA_VALUE) && contentLength <= MAX_CONTENT_LENGTH;
    }

    private boolean isFeignRequest(HttpServletRequest request) {
        // Only the exact, case-sensitive header value "true" marks the request as an RPC call.
        return "true".equals(request.getHeader("X-Rpc"));
    }

}
