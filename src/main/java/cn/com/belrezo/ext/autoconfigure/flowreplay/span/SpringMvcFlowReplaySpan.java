/*
 * Captures an incoming Spring MVC request as a span, read from a request wrapper that caches the
 * body. The HTTP method, URI, headers, parameters and body are copied at creation. The
 * best-matching route pattern and the response body are filled in later through setters.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import cn.com.talrevex.wolf.utils.UUIDUtils;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.BodyReaderHttpServletRequestWrapper;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpMethod;

/**
 * SpringMvc入口请求: 方法, 路径, 请求头, 参数, 请求体与响应体
 */
public class SpringMvcFlowReplaySpan extends FlowReplaySpan {

    private static final long serialVersionUID = 1L;

    private HttpMethod method;
    private String uri;
    private String springBestMatchingUri;
    private Map<String, String> headers;
    private Map<String, String[]> parameters;
    private byte[] requestBody;
    private byte[] responseBody;

    @Override
    public SpanType getSpanType() {
        return SpanType.SPRING_MVC;
    }

    public static SpringMvcFlowReplaySpan createSpan(BodyReaderHttpServletRequestWrapper request) {
        SpringMvcFlowReplaySpan span = new SpringMvcFlowReplaySpan();
        span.setSpanId(UUIDUtils.createUUID());
        // resolve returns null for a method name that HttpMethod does not know.
        span.method = HttpMethod.resolve(request.getMethod());
        span.uri = request.getRequestURI();
        span.headers = new LinkedHashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        // Under the servlet spec getHeaderNames may return null, hence the guard, which leaves the
        // header map empty.
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            // getHeader returns only the first value of a repeated header, and the LinkedHashMap
            // keeps headers in arrival order.
            span.headers.put(name, request.getHeader(name));
        }
        // Copied into a new map so the span does not hold the container's own parameter map.
        span.parameters = new LinkedHashMap<>(request.getParameterMap());
        byte[] body = request.getBody();
        // An empty body is stored as null; getBody must not return null, since its length is read
        // directly.
        span.requestBody = body.length > 0 ? body : null;
        return span;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public String getSpringBestMatchingUri() {
        return springBestMatchingUri;
    }

    public void setSpringBestMatchingUri(String springBestMatchingUri) {
        this.springBestMatchingUri = springBestMatchingUri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String[]> getParameters() {
        return parameters;
    }

    public byte[] getRequestBody() {
        return requestBody;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }
}
