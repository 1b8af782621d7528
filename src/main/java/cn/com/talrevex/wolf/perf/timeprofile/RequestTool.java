/*
 * Derives the client IP from proxy headers or the socket address, and rebuilds the scheme, host
 * and non-default port of a request.
 */
package cn.com.talrevex.wolf.perf.timeprofile;

import javax.servlet.http.HttpServletRequest;

/**
 * http请求工具类
 */
public final class RequestTool {

    private static final String[] IP_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    private RequestTool() {
    }

    /**
     * 客户端ip：依次取代理头（X-Forwarded-For 取第一个），都没有时取 remoteAddr
     */
    public static String getIpAddr(HttpServletRequest request) {
        for (String header : IP_HEADERS) {
            String ip = request.getHeader(header);
            // Headers are tried in array order. An empty value or "unknown" falls through to the
            // next header.
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                int comma = ip.indexOf(',');
                return (comma > 0 ? ip.substring(0, comma) : ip).trim();
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * 服务地址，如 http://example.com 或 http://localhost:8080（默认端口不带）
     */
    public static String getServerPath(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
    }
}
