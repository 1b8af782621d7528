/*
 * Adapts the shared access-log filter to Spring WebFlux. Each request passes through filter, which
 * records a start time and calls doBefore, then hands the exchange to the chain and calls doAfter
 * with the elapsed milliseconds once the chain's Mono terminates. The other overrides map the
 * abstract accessors onto the exchange: path, method, query, headers, client IP, exchange
 * attributes, query parameters, cookies and response status.
 */
package cn.com.belrezo.ext.autoconfigure.logger.accesslog;

import cn.com.talrevex.boot.perftest.ReactivePerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.ReactiveHttpRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * access log 过滤器基于 reactive 编程
 */
public class AccessLogReactiveFilter extends AbstractAccessLogFilter<ServerWebExchange, ServerHttpResponse> implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {

        exchange.getRequest();

        // The start time is taken before doBefore, so the reported duration includes doBefore's
        // own work.
        long start = System.currentTimeMillis();
        doBefore(exchange, exchange.getResponse());

        // doAfter runs when the chain completes or ends with an error signal.
        return chain.filter(exchange).doOnTerminate(() ->
                doAfter(exchange, exchange.getResponse(), System.currentTimeMillis() - start));
    }

    /**
     * Left empty, so this filter adds no check at this hook.
     */
    @Override
    protected void ensureSafeCall() {
    }

    @Override
    protected String getRequestURI(ServerWebExchange req) {
        // Only the path, without the query string, which getQueryString returns separately; for
        // /a/b?x=1 this gives /a/b.
        return req.getRequest().getURI().getPath();
    }

    @Override
    protected String getMethod(ServerWebExchange req) {
        return req.getRequest().getMethodValue();
    }

    @Override
    protected String getQueryString(ServerWebExchange req) {
        // Null when the URI has no query part.
        return req.getRequest().getURI().getQuery();
    }

    @Override
    protected String getHeader(ServerWebExchange req, String key) {
        // When a header is repeated only its first value is returned; an absent header gives null.
        return req.getRequest().getHeaders().getFirst(key);
    }

    @Override
    protected String getIpAddr(ServerWebExchange req) {
        return ReactiveHttpRequestUtils.getIpAddr(req.getRequest());
    }

    @Override
    protected void addAttribute(ServerWebExchange req, String key, Object value) {
        req.getAttributes().put(key, value);
    }

    @Override
    protected Object getAttribute(ServerWebExchange req, String key) {
        return req.getAttribute(key);
    }

    @Override
    protected String getParameter(ServerWebExchange req, String key) {
        // Reads URI query parameters only, not form bodies, and takes the first value of a
        // repeated name.
        return req.getRequest().getQueryParams().getFirst(key);
    }

    @Override
    protected List<String> getParameterNames(ServerWebExchange req) {
        MultiValueMap<String, String> map = req.getRequest().getQueryParams();
        // The names are copied into a new list, and a name repeated in the URL appears once.
        return new ArrayList<String>(map.keySet());
    }

    @Override
    protected int getStatus(ServerHttpResponse resp) {
        // A status not yet set on the response is reported as 200.
        return resp.getStatusCode() == null ? 200 : resp.getStatusCode().value();
    }

    @Override
    protected void addCookie(ServerHttpResponse resp, String key, String value, String domain, String path) {
        ResponseCookie.ResponseCookieBuilder cookieBuilder = ResponseCookie.from(key, value);
        // Domain and path are optional: a null argument leaves that attribute off the cookie.
        if (domain != null) {
            cookieBuilder.domain(domain);
        }
        if (path != null) {
            cookieBuilder.path(path);
        }
        resp.addCookie(cookieBuilder.build());
    }

    @Override
    protected boolean isPerfTestRequest(ServerWebExchange req) {
        return ReactivePerfTestUtils.isPerfTestRequest(req.getRequest());
    }

    @Override
    protected Map<String, String> getCookieMap(ServerWebExchange req) {
        Map<String, String> ret = new HashMap<>();
        MultiValueMap<String, HttpCookie> map = req.getRequest().getCookies();
        // When a cookie name occurs more than once, the last value wins; for a=1 and a=2 the map
        // holds a -> 2.
        map.forEach((cookieName, httpCookies) -> ret.put(cookieName, httpCookies.get(httpCookies.size() - 1).getValue()));
        return ret;
    }
}
