/*
 * Adapts the shared access-log filter to reactive WebFlux exchanges. filter() takes a start time,
 * passes the exchange and its response to doBefore, and hands the elapsed milliseconds to doAfter
 * once the rest of the chain finishes. The protected accessors map the base class's request,
 * attribute, parameter, status and cookie hooks onto the exchange, its request and its response.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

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

public class AccessLogReactiveFilter
		extends AbstractAccessLogFilter<ServerWebExchange, ServerHttpResponse>
		implements WebFilter {

	public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
		exchange.getRequest();
		long start = System.currentTimeMillis();
		doBefore(exchange, exchange.getResponse());
		// doAfter runs only after the downstream chain terminates, so the elapsed time covers the
		// whole handling; it runs whether the chain completes, errors or is cancelled.
		return chain.filter(exchange).doFinally(signal -> doAfter(exchange,
				exchange.getResponse(), System.currentTimeMillis() - start));
	}

	protected String getRequestURI(ServerWebExchange req) {
		return req.getRequest().getURI().getPath();
	}

	protected String getMethod(ServerWebExchange req) {
		// The HTTP method as a plain string, such as "GET", taken from the request.
		return req.getRequest().getMethodValue();
	}

	protected String getQueryString(ServerWebExchange req) {
		// Read from the parsed URI, so the query is decoded and is null when the URI has none.
		return req.getRequest().getURI().getQuery();
	}

	protected String getHeader(ServerWebExchange req, String key) {
		// When a header appears more than once, only its first value is returned; a missing header
		// gives null.
		return req.getRequest().getHeaders().getFirst(key);
	}

	protected String getIpAddr(ServerWebExchange req) {
		return ReactiveHttpRequestUtils.getIpAddr(req.getRequest());
	}

	protected void ensureSafeCall() {
	}

	protected void addAttribute(ServerWebExchange req, String key, Object value) {
		// Attributes live on the exchange, so a value stored here can be read back by getAttribute
		// later in the same request.
		req.getAttributes().put(key, value);
	}

	protected Object getAttribute(ServerWebExchange req, String key) {
		return req.getAttribute(key);
	}

	protected String getParameter(ServerWebExchange req, String key) {
		// A repeated parameter such as "?a=1&a=2" yields "1", and an absent one yields null.
		return req.getRequest().getQueryParams().getFirst(key);
	}

	protected List<String> getParameterNames(ServerWebExchange req) {
		MultiValueMap<String, String> map = req.getRequest().getQueryParams();
		// Copies the keys, so changes to the returned list do not touch the request's query
		// parameters.
		return new ArrayList<>(map.keySet());
	}

	protected int getStatus(ServerHttpResponse resp) {
		// A response with no status set yet is reported as 200; otherwise the numeric code, such
		// as 404, is used.
		return resp.getStatusCode() == null ? 200 : resp.getStatusCode().value();
	}

	protected void addCookie(ServerHttpResponse resp, String key, String value,
			String domain, String path) {
		ResponseCookie.ResponseCookieBuilder cookieBuilder = ResponseCookie.from(key,
				value);
		// Domain and path are set only when given, so a null leaves the builder's default.
		if (domain != null) {
			cookieBuilder.domain(domain);
		}
		if (path != null) {
			cookieBuilder.path(path);
		}
		resp.addCookie(cookieBuilder.build());
	}

	protected Map<String, String> getCookieMap(ServerWebExchange req) {
		Map<String, String> ret = new HashMap<>();
		MultiValueMap<String, HttpCookie> map = req.getRequest().getCookies();
		map.forEach((cookieName, httpCookies) -> ret.put(cookieName,
				httpCookies.get(httpCookies.size() - 1).getValue()));
		return ret;
	}
}
