/*
 * Strips the servlet context path from the request URI, which already excludes the query string.
 */
package cn.com.talrevex.boot.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * http请求工具类
 */
public final class RequestUtils {

    private RequestUtils() {
    }

    /**
     * 请求路径，不含 contextPath 与查询参数，例如 /devtools/check
     */
    public static String getRequestPath(HttpServletRequest request) {
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath();
        // Example: contextPath "/app" and URI "/app/devtools/check" give "/devtools/check". An
        // empty context path leaves the URI unchanged.
        if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return uri;
    }
}
