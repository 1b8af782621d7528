/*
 * Servlet filter that times each request and runs it through the shared access-log logic,
 * supplying servlet versions of the request, response, attribute, parameter and cookie accessors.
 * doFilter records the start time, stores the request in a thread local, and runs doBefore, then
 * the chain, then doAfter in a finally block. The deprecated static helpers reach the current
 * request through that thread local and the instance handed over by setSelf, so they work only on
 * a thread that is inside doFilter.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import cn.com.talrevex.wolf.spring.selfaware.SelfAware;
import cn.com.belrezo.ext.autoconfigure.core.utils.HttpRequestUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogFilter extends AbstractAccessLogFilter<HttpServletRequest, HttpServletResponse> implements Filter, SelfAware<AccessLogFilter> {
    private static final Logger log = LoggerFactory.getLogger(AccessLogFilter.class);

    /**
     * Holds the request only while doFilter runs on the handling thread; the static helpers read
     * it.
     */
    @Deprecated
    private static final ThreadLocal<HttpServletRequest> requestThreadLocal = new ThreadLocal<>();
    /**
     * putOverWritePair 中用于覆盖 host 的 key
     */
    public static final String OW_HOST = "host";

    @Override public void init(FilterConfig filterConfig) {
    }

    @SuppressWarnings("deprecation")
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;
        // The cost covers doBefore, the whole chain and everything downstream of this filter.
        long start = System.currentTimeMillis();
        requestThreadLocal.set(req);
        try {
            doBefore(req, resp);
            filterChain.doFilter(req, resp);
        } finally {
            // Runs in finally so a request whose chain throws is still logged, with whatever
            // status the response holds at that point. Clearing the thread local stops a pooled
            // thread from keeping a stale request.
            doAfter(req, resp, System.currentTimeMillis() - start);
            // 清理
            requestThreadLocal.remove();
        }
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static void putLogCookie(String key, String value) {
        HttpServletRequest req = requestThreadLocal.get();
        selfBean.putLogCookie(req, key, value);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static void setAppId(Long appId) {
        HttpServletRequest req = requestThreadLocal.get();
        selfBean.setAppId(req, appId);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static void setConsumerId(Long consumerId) {
        HttpServletRequest req = requestThreadLocal.get();
        selfBean.setConsumerId(req, consumerId);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static void putExPair(String key, Object value) {
        HttpServletRequest req = requestThreadLocal.get();
        selfBean.putExPair(req, key, value);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public static void putOverWritePair(String key, String value) {
        HttpServletRequest req = requestThreadLocal.get();
        selfBean.putOverWritePair(req, key, value);
    }

    @Override public void destroy() {
    }

    @Override protected String getRequestURI(HttpServletRequest req) {
        return req.getRequestURI();
    }

    @Override protected String getMethod(HttpServletRequest req) {
        return req.getMethod();
    }

    @Override protected String getQueryString(HttpServletRequest req) {
        return req.getQueryString();
    }

    @Override protected String getHeader(HttpServletRequest req, String key) {
        return req.getHeader(key);
    }

    @Override protected String getIpAddr(HttpServletRequest req) {
        return HttpRequestUtils.getIpAddr(req);
    }

    @Override protected void addAttribute(HttpServletRequest req, String key, Object value) {
        req.setAttribute(key, value);
    }

    @Override protected Object getAttribute(HttpServletRequest req, String key) {
        return req.getAttribute(key);
    }

    @Override protected String getParameter(HttpServletRequest req, String key) {
        return req.getParameter(key);
    }

    @Override protected List<String> getParameterNames(HttpServletRequest req) {
        // Parameter names come from the query string and any form body the container parses.
        return EnumerationUtils.toList(req.getParameterNames());
    }

    @Override protected int getStatus(HttpServletResponse resp) {
        return resp.getStatus();
    }

    /**
     * When domain or path is null the cookie keeps its default, so the browser scopes it to the
     * request host and path.
     */
    @Override protected void addCookie(HttpServletResponse req, String name, String value, String domain, String path) {
        Cookie cookie = new Cookie(name, value);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        if (path != null) {
            cookie.setPath(path);
        }
        req.addCookie(cookie);
    }

    @Override protected Map<String, String> getCookieMap(HttpServletRequest req) {
        // getCookies returns null when no cookies were sent, and an empty map is returned then. If
        // a name repeats, the last cookie wins.
        Cookie[] cookies = req.getCookies();
        Map<String, String> cookieMap = new HashMap<String, String>();
        if (cookies != null) {
            for (Cookie c : cookies) {
                cookieMap.put(c.getName(), c.getValue());
            }
        }
        return cookieMap;
    }

    @Override protected void ensureSafeCall() {
        // Only compares the thread name against the listed worker-thread prefixes and main. A
        // mismatch is logged as an error, and the caller carries on.
        String threadName = org.apache.commons.lang3.StringUtils.defaultString(Thread.currentThread().getName());
        // 只允许servlet 的主要线程访问
        if (!threadName.startsWith("http-nio") && !threadName.startsWith("XNIO") && !threadName.startsWith("qtp")
                && !threadName.equals("main")) {
            log.error("AccessLogFilter's methods can only be called at the servlet's thread");
        }
    }

    /**
     * Filled by setSelf; volatile so the instance written at startup is visible to request
     * threads.
     */
    private static volatile AccessLogFilter selfBean;

    @Override public void setSelf(AccessLogFilter selfBean) {
        AccessLogFilter.selfBean = selfBean;
    }
}
