/*
 * Adapts the access-log template to Spring WebFlux. filter records a start time, runs doBefore,
 * then defers doAfter with the elapsed milliseconds until the chain's Mono terminates. The other
 * overrides map the base class's accessors onto the exchange: URI, headers and query parameters
 * for request data, the exchange attribute map for per-request state, and request and response
 * cookies.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import cn.com.talrevex.boot.perftest.ReactivePerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.ReactiveHttpRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpCookie;
import org.springframework.http.ResponseCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

public class AccessLogReactiveFilter
        extends AbstractAccessLogFilter<ServerWebExchange, ServerHttpResponse>
        implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        // Taken before doBefore, so the duration passed to doAfter covers doBefore plus the chain:
        // start 1000 and finally at 1250 gives 250.
        long start = System.currentTimeMillis();
        doBefore(exchange, exchange.getResponse());
        // doAfter is deferred with doFinally so it runs once the downstream chain completes, errors
        // or is cancelled.
        return chain.filter(exchange).doFinally(signal -> {
                            doAfter(exchange, exchange.getResponse(),
                                    System.currentTimeMillis() - start);
                        }
        );
    }

    @Override
    protected boolean isPerfTestRequest(ServerWebExchange req) {
        return ReactivePerfTestUtils.isPerfTestRequest(req.getRequest());
    }

    @Override
    protected String getRequestURI(ServerWebExchange req) {
        // Path only. The query part comes separately from getQueryString, which yields null when
        // the URI has none.
        return req.getRequest().getURI().getPath();
    }

    @Override
    protected String getMethod(ServerWebExchange req) {
        return req.getRequest().getMethodValue();
    }

    @Override
    protected String getQueryString(ServerWebExchange req) {
        return req.getRequest().getURI().getQuery();
    }

    @Override
    protected String getHeader(ServerWebExchange req, String key) {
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
        // Only the first value is returned, so ?a=1&a=2 gives "1".
        return req.getRequest().getQueryParams().getFirst(key);
    }

    @Override
    protected List<String> getParameterNames(ServerWebExchange req) {
        MultiValueMap<String, String> map = req.getRequest().getQueryParams();
        // Names come only from the URI query string and are copied into a new list.
        return new ArrayList<>(map.keySet());
    }

    @Override
    protected int getStatus(ServerHttpResponse resp) {
        // A response whose status was never set reports 200.
        return resp.getStatusCode() == null ? 200 : resp.getStatusCode().value();
    }

    @Override
    protected void addCookie(ServerHttpResponse resp, String key, String value, final String domain, final String path) {
        // Domain and path are set only when non-null; otherwise the cookie carries neither
        // attribute.
        ResponseCookie.ResponseCookieBuilder cookieBuilder = ResponseCookie.from(key, value);
        if (domain != null) {
            cookieBuilder.domain(domain);
        }
        if (path != null) {
            cookieBuilder.path(path);
        }
        resp.addCookie(cookieBuilder.build());
    }

    /**
     * No-op for the reactive variant.
     */
    @Override
    protected void ensureSafeCall() {
    }

    @Override
    protected Map<String, String> getCookieMap(ServerWebExchange req) {
        // Builds one value per cookie name from the request cookie multimap.
        Map<String, String> ret = new HashMap<>();
        MultiValueMap<String, HttpCookie> map = req.getRequest().getCookies();
        map.forEach((s, httpCookies) -> {
            //假如cookie包含多个同名的key，将以最后出现的cookie为准
            ret.put(s, httpCookies.get(httpCookies.size() - 1).getValue());
        });
        return ret;
    }
}
