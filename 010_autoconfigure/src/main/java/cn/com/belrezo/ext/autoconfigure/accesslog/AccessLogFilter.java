/*
 * Writes one JSON line per GET or POST request to the talrevex_access_log logger after the rest of
 * the filter chain has run. Before the chain runs, it turns verified tck_ request parameters into
 * _coll_ cookies. Afterwards it skips load-test requests and anything excluded by the host and
 * path lists from loadConfig. It then builds a map of host, path, status, timing, ids, collected
 * cookies, user agent, referer and client IP. Code inside the chain on the same thread can add
 * data through the static put methods and the AppId and ConsumerId thread locals, and doFilter's
 * finally block clears all five thread locals so a pooled thread starts the next request empty.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.wolf.perf.timeprofile.RequestTool;
import cn.com.talrevex.wolf.utils.SecurityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

/**
 * @ClassName: AccessLogFilter
 * @Description: talrevex_access_log
 */
public class AccessLogFilter implements Filter {

    /**
     * Set by code inside the chain; when present it is logged instead of the aid value from the
     * _ac cookie.
     */
    public static final ThreadLocal<Long> AppId = new ThreadLocal<Long>();

    /**
     * Set by code inside the chain; when present it is logged instead of the cid value from the
     * _ac cookie.
     */
    public static final ThreadLocal<Long> ConsumerId = new ThreadLocal<Long>();

    /**
     * Entries here are merged into the logged cookie map last, so they replace any same-named
     * value collected from cookies or parameters.
     */
    public static final ThreadLocal<Map<String, String>> LogCookie = new ThreadLocal<Map<String, String>>();

    /**
     * Logged unchanged under the ex key when a map was set for the request.
     */
    public static final ThreadLocal<Map<String, Object>> EX = new ThreadLocal<Map<String, Object>>();

    /**
     * Per-request overrides; only the host key is read, and it replaces the Host header both in
     * the host check and in url_host.
     */
    public static final ThreadLocal<Map<String, String>> OverWrite = new ThreadLocal<Map<String, String>>();

    public static final String OW_HOST = "host";

    public static final String ModeBlack = "black";

    public static final String ModeWhite = "white";

    private String mode = ModeBlack;

    /**
     * Meaning depends on mode: these hosts are excluded in black mode and are the only ones logged
     * in white mode; entries are compared with the Host value as sent, port included.
     */
    private Set<String> inhosts = new HashSet<String>();

    private Set<String> blackPaths = new HashSet<String>();

    private Set<String> blackUriPatterns = new HashSet<String>();

    private AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * 加载黑白名单配置
     * @param properties
     */
    protected void loadConfig(Properties properties) {
        // The mode is taken verbatim; if it is missing or is neither black nor white, needLog
        // applies no host rule at all.
        mode = properties.getProperty("accesslog.mode");
        String hoststring = properties.getProperty("accesslog.hosts");
        if (hoststring != null) {
            // Only the whole string is trimmed, not each entry, so entries must be written without
            // spaces around the commas to match a Host header.
            List<String> hosts = Arrays.asList(hoststring.trim().split(","));
            if (!CollectionUtils.isEmpty(hosts)) {
                inhosts = new HashSet<String>(hosts);
            }
        }
        String blackpaths = properties.getProperty("accesslog.blackpaths");
        // A missing property becomes an empty string, and StringUtils.split drops empty tokens, so
        // no paths are added instead of an error being raised.
        List<String> paths = Arrays.asList(StringUtils.split(StringUtils.trimToEmpty(blackpaths), ","));
        for (String path : paths) {
            if (path != null && !path.contains("*")) {
                blackPaths.add(path);
            } else if (path != null && path.contains("*")) {
                blackUriPatterns.add(path);
            }
        }
    }

    private String getHost(HttpServletRequest req) {
        if (OverWrite.get() != null) {
            String host = OverWrite.get().get(OW_HOST);
            if (host != null) {
                return host;
            }
        }
        return req.getHeader("host");
    }

    /**
     * 判断是否需要记录日志
     * 需要通过  host 以及 path 进行判断
     * @param req
     * @return
     */
    private boolean needLog(HttpServletRequest req) {
        // Host rules are checked first, then exact paths, then patterns, and the first exclusion
        // returns false.
        String host = getHost(req);
        if (ModeBlack.equals(mode)) {
            if (inhosts.contains(host)) {
                return false;
            }
        } else if (ModeWhite.equals(mode)) {
            if (!inhosts.contains(host)) {
                return false;
            }
        }
        // Double slashes are collapsed before matching, so a request for //api//x is compared as
        // /api/x.
        String path = clearRequestURI(req.getRequestURI());
        if (blackPaths.contains(path)) {
            return false;
        }
        for (String pattern : blackUriPatterns) {
            if (pathMatcher.match(pattern, path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 设置需要记录在日志中的cookie
     * @param key
     * @param value
     */
    public static void putLogCookie(String key, String value) {
        // The per-thread map is created on first use and removed by doFilter when the request
        // ends.
        Map<String, String> map = LogCookie.get();
        if (map == null) {
            map = new HashMap<String, String>();
            LogCookie.set(map);
        }
        map.put(key, value);
    }


    /**
     * 为ThreadLocal<Map<String, Object>>填充数据
     * @param key
     * @param value
     */
    public static void putExPair(String key, Object value) {
        Map<String, Object> ex = EX.get();
        if (ex == null) {
            ex = new HashMap<String, Object>();
            EX.set(ex);
        }
        ex.put(key, value);
    }

    /**
     * 覆盖日志中的字段, 如host
     * @param key
     * @param value
     */
    public static void putOverWritePair(String key, String value) {
        Map<String, String> map = OverWrite.get();
        if (map == null) {
            map = new HashMap<String, String>();
            OverWrite.set(map);
        }
        map.put(key, value);
    }

    private static final Logger accessLog = LoggerFactory.getLogger("talrevex_access_log");
    private static final Logger log = LoggerFactory.getLogger(AccessLogFilter.class);

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // The start time is taken before the chain runs, so rt includes all downstream processing.
        Long startTime = System.currentTimeMillis();
        // Shared by the cookie step before the chain and the logging step after it, so values set
        // in the first step reach the log line.
        Map<String, String> collCookie = new HashMap<String, String>();
        try {
            try {
                // A failure here is logged without a stack trace and does not stop the request.
                addCookieIfNeed((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse, collCookie);
            } catch (Exception e) {
                log.error("addCookieIfNeed error");
            }
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            try {
                HttpServletRequest req = (HttpServletRequest)servletRequest;
                // Load-test requests are never logged, whatever the host and path rules say.
                boolean isPerfUrl = PerfTestUtils.isPerfTestRequest(req);
                if (!isPerfUrl && needLog(req)) {
                    processAccessLog((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse, startTime,
                            collCookie);
                }
            } catch (Exception e) {
                // Logging errors never propagate to the caller, because the response has already
                // been produced by the chain.
                log.error("AccessLogFilter process error, message=" + e.getMessage());
            }
            AppId.remove();
            ConsumerId.remove();
            LogCookie.remove();
            EX.remove();
            OverWrite.remove();
        }
    }

    /**
     * A parameter named tck_<name>_<suffix> is accepted only when the MD5 string of <name> ends
     * with <suffix>. Its value is recorded as _coll_<name> and sent back as a cookie with path /
     * and, when getCookieHost knows one, the parent domain. A name containing an underscore splits
     * into more than three parts and is ignored.
     */
    private void addCookieIfNeed(HttpServletRequest req, HttpServletResponse resp, Map<String, String> collCookie) {
        Map<String, String[]> params = req.getParameterMap();
        String host = req.getHeader("host");
        String cookieHost = getCookieHost(host);
        for (String key : params.keySet()) {
            if (!key.startsWith("tck_")) {
                continue;
            }
            String v[] = key.split("_");
            if (v.length != 3) {
                continue;
            }
            String verify = SecurityUtils.encode2StringByMd5(v[1]);
            if (verify.endsWith(v[2])) {
                String name = v[1];
                String value = req.getParameter(key);
                String cookiekey = "_coll_" + name;
                collCookie.put(cookiekey, value);
                Cookie cookie = new Cookie(cookiekey, value);
                if (cookieHost != null) {
                    cookie.setDomain(cookieHost);
                }
                cookie.setPath("/");
                try {
                    resp.addCookie(cookie);
                } catch (Exception e) {
                    log.error("addCookie error,cookieKey=" + cookiekey + ",value=" + value, e);
                }
            }
        }
    }

    private void processAccessLog(HttpServletRequest req, HttpServletResponse resp, long startTime,
                                  Map<String, String> collCookie) throws Exception {
        // HEAD, OPTIONS, PUT and other methods return here without a log line.
        if (!isGetOrPost(req)) {
            return;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url_host", getHost(req));
        map.put("url_path", clearRequestURI(req.getRequestURI()));
        map.put("url_query", req.getQueryString());
        map.put("http_method", req.getMethod()); // default
        map.put("rc", resp.getStatus());
        // Elapsed milliseconds from the start of doFilter; a 1500 ms request logs rt 1500.
        map.put("rt", System.currentTimeMillis() - startTime);
        map.put("mip", NetUtils.getLocalIp());
        putIfNotNull(map, "ex", EX.get());

        String callback = req.getParameter("callback");
        if (!StringUtils.isBlank(callback)) {
            // A non-blank callback parameter makes the request count as POST, whatever its real
            // method.
            map.put("http_method", "POST"); //带callback参数的请求记为POST
        }

        Map<String, Cookie> cookieMap = getCookieMap(req);
        Long consumerId = ConsumerId.get();
        Long appId = AppId.get();
        Cookie ac = cookieMap.get("_ac"); //ac包含app和consumer
        // _ac is decoded only when at least one id is still missing, and any id already set in the
        // thread locals wins over the cookie.
        if (ac != null && (consumerId == null || appId == null)) {
            try {
                // The cookie holds Base64 of UTF-8 JSON with aid and cid; a missing field yields
                // null, and that key is then left out of the map.
                String json = new String(SecurityUtils.decodeBase64(ac.getValue()), Charsets.UTF_8);
                if (json != null) {
                    JSONObject object = JSONObject.parseObject(json);
                    if (appId == null) {
                        appId = object.getLong("aid");
                    }
                    if (consumerId == null) {
                        consumerId = object.getLong("cid");
                    }
                }
            } catch (Exception e) {
                log.warn("_ac decode fail , _ac= " + ac.getValue()); //只记录告警, 不影响主流程
            }

        }
        putIfNotNull(map, "consumer_id", consumerId);
        putIfNotNull(map, "app_id", appId);

        // The steps run in this order: cookies already on the request, then tck_ parameters
        // together with adslotId and deviceId, then LogCookie entries. Each later step overwrites
        // keys set by an earlier one.
        handleCookies(cookieMap, collCookie);
        handleParams(req, resp, collCookie);
        handleLogCookie(collCookie);

        putIfNotEmpty(map, "cookie", collCookie);
        putUa(req, map);
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
        // logged time is when the line is written, in the server's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        map.put("time", sdf.format(new Date()));
        String referer = req.getHeader("referer");
        putIfNotNull(map, "referer", referer);
        String ip = RequestTool.getIpAddr(req);
        putIfNotNull(map, "ip", ip);
        accessLog.info(JSON.toJSONString(map));
    }

    private boolean isGetOrPost(HttpServletRequest req) {
        return "get".equalsIgnoreCase(req.getMethod()) || "post".equalsIgnoreCase(req.getMethod());
    }
    

    private void putUa(HttpServletRequest req, Map<String, Object> map) {
        String ua = StringUtils.trimToEmpty(req.getHeader("user-agent"));
        // A user agent longer than 500 characters is cut to its first 499, and a blank one is left
        // out of the map.
        if (ua.length() > 500) {
            ua = ua.substring(0, 499);
        }
        if (!StringUtils.isEmpty(ua)) {
            map.put("user_agent", ua);
        }
    }

    private void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private void putIfNotEmpty(Map<String, Object> map, String key, Map<String, String> collCookie) {
        if (!collCookie.isEmpty()) {
            map.put(key, collCookie);
        }
    }

    /**
     * A null cookie array yields an empty map, and when two cookies share a name the later one
     * wins.
     */
    private Map<String, Cookie> getCookieMap(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        Map<String, Cookie> cookieMap = new HashMap<String, Cookie>();
        if (cookies != null) {
            for (Cookie c : cookies) {
                cookieMap.put(c.getName(), c);
            }
        }
        return cookieMap;
    }

    private void handleCookies(Map<String, Cookie> cookieMap, Map<String, String> collCookie) {
        for (Map.Entry<String, Cookie> entry : cookieMap.entrySet()) {
            String key = entry.getKey();
            Cookie cookie = entry.getValue();
            if (key.startsWith("_coll_")) {
                collCookie.put(key, cookie.getValue());
            }
        }
    }

    /**
     * Reapplies the tck_ check from addCookieIfNeed after the chain has run. It then records
     * adslotId and deviceId as _coll_slot and _coll_device, which overwrite any cookie values of
     * the same name.
     */
    private void handleParams(HttpServletRequest req, HttpServletResponse resp, Map<String, String> collCookie) {
        Map<String, String[]> params = req.getParameterMap();
        String host = req.getHeader("host");
        String cookieHost = getCookieHost(host);
        for (String key : params.keySet()) {
            if (!key.startsWith("tck_")) {
                continue;
            }
            String v[] = key.split("_");
            if (v.length != 3) {
                continue;
            }
            String verify = SecurityUtils.encode2StringByMd5(v[1]); //校验方法与addCookieIfNeed一样
            if (verify.endsWith(v[2])) {
                String name = v[1];
                String value = req.getParameter(key);
                String cookiekey = "_coll_" + name;
                collCookie.put(cookiekey, value);
                Cookie cookie = new Cookie(cookiekey, value);
                if (cookieHost != null) {
                    cookie.setDomain(cookieHost);
                }
                cookie.setPath("/");
                // Unlike in addCookieIfNeed, an exception here propagates through processAccessLog
                // to the catch in doFilter, and that request gets no log line.
                resp.addCookie(cookie);
            }
        }
        String slotId = req.getParameter("adslotId");
        if (slotId != null) {
            collCookie.put("_coll_slot", slotId); //slot取不到从cookie取
        }
        String deviceId = req.getParameter("deviceId");
        if (deviceId != null) {
            collCookie.put("_coll_device", deviceId); //设备取不到从cookie取
        }
    }

    private void handleLogCookie(Map<String, String> collCookie) {
        Map<String, String> logCookie = LogCookie.get();
        if (logCookie != null) {
            for (Map.Entry<String, String> entry : logCookie.entrySet()) {
                collCookie.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Blank or null input is returned unchanged. The replacement is not repeated, so /a///b
     * becomes /a//b.
     */
    private String clearRequestURI(String requestURI) {
        if (StringUtils.isBlank(requestURI)) {
            return requestURI;
        }
        return StringUtils.replace(requestURI, "//", "/");
    }

    /**
     * Concurrent map because one filter instance serves all request threads; only hosts with a
     * known parent domain are cached.
     */
    private Map<String, String> cookieHosts = new ConcurrentHashMap<String, String>();

    /**
     * Strips any port, then maps a subdomain of one of the four listed suffixes to that suffix so
     * the cookie is shared across its subdomains; for example, shop.<suffix>:8080 gives <suffix>.
     * A bare <suffix> host has no leading dot, so it does not match and returns null, which leaves
     * the cookie scoped to the requesting host only.
     */
    private String getCookieHost(String host) {
        if (host == null) {
            return null;
        }
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        String cookieHost = cookieHosts.get(host);
        if (cookieHost != null) {
            return cookieHost;
        }
        String hostLow = host.toLowerCase();
        if (hostLow.endsWith(".alpha-shop.example")) {
            cookieHost = "alpha-shop.example";
        } else if (hostLow.endsWith(".beta-shop.example")) {
            cookieHost = "beta-shop.example";
        } else if (hostLow.endsWith(".gamma-shop.example")) {
            cookieHost = "gamma-shop.example";
        } else if (hostLow.endsWith(".delta-ads.example")) {
            cookieHost = "delta-ads.example";
        }
        if (cookieHost != null) {
            cookieHosts.put(host, cookieHost);
        }
        return cookieHost;
    }

    @Override
    public void destroy() {
    }
}
