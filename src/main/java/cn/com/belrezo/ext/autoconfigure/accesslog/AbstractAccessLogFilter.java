/*
 * Builds one JSON access-log line per request for any request/response pair, leaving
 * transport-specific reads and writes to the abstract accessors a subclass implements. A subclass
 * calls doBefore before passing the request on, and calls doAfter with the elapsed milliseconds
 * once the request is done. doBefore turns signed tck_ parameters into _coll_ cookies, and doAfter
 * asks needLog whether to log before assembling the record. Request attributes are the shared
 * state: the public setters store ids, extra pairs, log cookies, overrides and a skip flag on the
 * request, and processAccessLog reads them back.
 */
package cn.com.belrezo.ext.autoconfigure.accesslog;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.talrevex.wolf.utils.SecurityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Charsets;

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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.AntPathMatcher;

public abstract class AbstractAccessLogFilter<R, S> implements InitializingBean {

    /**
     * Records go to this named logger rather than the class logger, so logging configuration can
     * route them to their own appender.
     */
    private static final Logger accessLog = LoggerFactory.getLogger("talrevex_access_log");
    private static final Logger log = LoggerFactory.getLogger(AbstractAccessLogFilter.class);

    /**
     * putOverWritePair 中用于覆盖 host 的 key
     */
    public static final String OW_HOST = "host";
    // 覆盖到accesslog中的url path。
    private static final String OW_PATH = "accesslog_overwrite_path";

    private static final String ModeBlack = "black";
    private static final String ModeWhite = "white";

    private static final String COLLECT_COOKIE_MAP_KEY = "_accesslog_collect_cookie_map";
    private static final String LOG_COOKIE_ATTRIBUTE_KEY = "_accesslog_log_cookie";
    private static final String EX_ATTRIBUTE_KEY = "_accesslog_ex";
    private static final String OVERWRITE_ATTRIBUTE_KEY = "_accesslog_overwrite";
    private static final String APP_ID_ATTRIBUTE_KEY = "_accesslog_app_id";
    private static final String CONSUMER_ID_ATTRIBUTE_KEY = "_accesslog_consumer_id";
    private static final String DONT_WRITE_CURRENT_ACCESSLOG = "dont_write_current_accesslog";
    /**
     * Host filtering mode: black skips hosts in inhosts, and white logs only hosts in inhosts.
     * loadConfig overwrites it, setting it to null when accesslog.mode is absent, and needLog then
     * applies no host check.
     */
    private String mode = ModeBlack;
    private Set<String> inhosts = new HashSet<String>();

    /**
     * 不打印access log的请求路径
     */
    private Set<String> blackPaths = new HashSet<String>();
    //需要过滤的带通配符的路径
    private Set<String> blackUriPatterns = new HashSet<String>();

    /**
     * Maps a port-stripped host to its cookie domain and is filled by getCookieHost. It is
     * concurrent because one filter instance serves every request thread, and only hosts that
     * matched a domain are stored.
     */
    private Map<String, String> cookieHosts = new ConcurrentHashMap<String, String>();

    private AntPathMatcher pathMatcher = new AntPathMatcher();

    @Value("${spring.application.name}")
    private String appName;

    @Override
    public void afterPropertiesSet() {
        try {
            Properties p = new Properties();
            ClassPathResource res = new ClassPathResource("/accesslog_filter.properties");
            if (!res.exists()) {
                return;
            }
            p.load(res.getInputStream());
            if (!p.isEmpty()) {
                loadConfig(p);
                log.info("load accesslog_filter.properties success");
            }
        } catch (Exception e) {
            log.warn("load accesslog_filter.properties failed", e);
        }
    }

    private void loadConfig(Properties properties) {
        mode = properties.getProperty("accesslog.mode");
        String hoststring = properties.getProperty("accesslog.hosts");
        if (hoststring != null) {
            List<String> hosts = Arrays.asList(hoststring.trim().split(","));
            if (!CollectionUtils.isEmpty(hosts)) {
                inhosts = new HashSet<String>(hosts);
            }
        }

        String blackpaths = properties.getProperty("accesslog.blackpaths");
        List<String> paths = Arrays.asList(org.apache.commons.lang3.StringUtils.split(org.apache.commons.lang3.StringUtils.trimToEmpty(blackpaths), ","));
        for (String path : paths) {
            if (path != null && !path.contains("*")) {
                blackPaths.add(path);
            } else if (path != null && path.contains("*")) {
                blackUriPatterns.add(path);
            }
        }
    }

    /**
     * Checks the skip flag first, then the host rule, then the exact and wildcard path rules, and
     * returns false at the first one that matches. The host comes from getHost, so a host override
     * is what gets filtered. The path is the override or the request URI, with doubled slashes
     * collapsed.
     */
    private boolean needLog(R req) {
        // Set by dontWriteCurrentLog.
        Boolean val = (Boolean) getAttribute(req, DONT_WRITE_CURRENT_ACCESSLOG);
        if (val != null && val) {
            return false;
        }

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

        String path = clearRequestURI(getPath(req));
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
     * A host override from putOverWritePair wins over the Host header. With no override map or no
     * host entry, the header value is used, which may be null.
     */
    private String getHost(R req) {
        Map<String, String> map = (Map<String, String>) getAttribute(req, OVERWRITE_ATTRIBUTE_KEY);
        if (map != null) {
            String host = map.get(OW_HOST);
            if (host != null) {
                return host;
            }
        }
        return getHeader(req, "host");
    }

    protected abstract String getRequestURI(R req);

    protected abstract String getMethod(R req);

    protected abstract String getQueryString(R req);

    protected abstract String getHeader(R req, String key);

    protected abstract String getIpAddr(R req);

    protected abstract void addAttribute(R req, String key, Object value);

    protected abstract Object getAttribute(R req, String key);

    protected abstract String getParameter(R req, String key);

    protected abstract List<String> getParameterNames(R req);

    protected abstract int getStatus(S resp);

    protected abstract void addCookie(S resp, String name, String value, String domain, String path);

    /**
     * Runs before the rest of the chain so the _coll_ cookies are added before the response is
     * written. The collected map is stored on the request for doAfter to reuse; if cookie handling
     * throws, the attribute is not set.
     */
    protected void doBefore(R req, S resp) {
        Map<String, String> collCookie = new HashMap<>();
        try {
            addCookieIfNeed(req, resp, collCookie);
            addAttribute(req, COLLECT_COOKIE_MAP_KEY, collCookie);
        } catch (Exception e) {
            log.error("addCookieIfNeed error");
        }
    }

    /**
     * cost is the elapsed time in milliseconds, measured by the caller. Any exception while
     * deciding or writing is logged and swallowed, so logging never fails the request.
     */
    protected void doAfter(R req, S resp, long cost) {
        try {
            if (!needLog(req)) {
                return;
            }

            Map<String, String> collCookie = (Map<String, String>) getAttribute(req, COLLECT_COOKIE_MAP_KEY);
            processAccessLog(req, resp, cost, collCookie);
        } catch (Exception e) {
            log.error("AccessLogFilter process error, message=", e);
        }

    }

    /**
     * A parameter named tck_<name>_<sig> is accepted only when its key splits into exactly three
     * parts and the MD5-encoded string of name ends with sig, so a name containing an underscore
     * never matches. Example: tck_src_9f is accepted only if the encoded "src" ends in "9f", and
     * then it becomes cookie _coll_src. Each accepted value is also put in collCookie, so this
     * request's own log line carries it.
     */
    private void addCookieIfNeed(R req, S resp, Map<String, String> collCookie) {
        List<String> parameterNames = getParameterNames(req);

        String host = getHeader(req, "host");
        // Uses the raw Host header, not the override from putOverWritePair.
        String cookieHost = getCookieHost(host);

        for (String key : parameterNames) {
            if (!key.startsWith("tck_")) {
                continue;
            }
            String[] parts = key.split("_");
            if (parts.length != 3) {
                continue;
            }
            String verify = SecurityUtils.encode2StringByMd5(parts[1]);
            if (verify.endsWith(parts[2])) {
                String name = parts[1];
                String value = getParameter(req, key);

                String cookiekey = "_coll_" + name;
                collCookie.put(cookiekey, value);
                // A failing addCookie skips only this cookie; collCookie already holds the value.
                try {
                    addCookie(resp, cookiekey, value, cookieHost, "/");
                } catch (Exception e) {
                    log.error("addCookie error,cookieKey=" + cookiekey + ",value=" + value, e);
                }
            }
        }
    }

    private void processAccessLog(R req, S resp, long cost, Map<String, String> collCookie) throws Exception {

        // Only GET and POST are logged, and the comparison ignores case.
        String method = org.apache.commons.lang3.StringUtils.lowerCase(getMethod(req));
        if (!"get".equals(method) && !"post".equals(method)) {
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("app_name", appName);

        map.put("url_host", getHost(req));
        map.put("url_path", clearRequestURI(getPath(req)));
        map.put("url_query", getQueryString(req));
        map.put("http_method", getMethod(req));
        map.put("rc", getStatus(resp));
        map.put("rt", cost);
        map.put("mip", NetUtils.getLocalIp());


        Map<String, Object> ex = getExPair(req);
        putIfNotNull(map, "ex", ex);

        // A non-blank callback parameter makes the record report POST, whatever the real method
        // was.
        String callback = getParameter(req, "callback");
        if (!StringUtils.isBlank(callback)) {
            map.put("http_method", "POST");
        }
        Map<String, String> cookieMap = getCookieMap(req);
        Long consumerId = getConsumerId(req);
        Long appId = getAppId(req);
        // The _ac cookie is Base64-encoded JSON. Its aid and cid fields fill app_id and
        // consumer_id only where setAppId or setConsumerId left them unset. A decode or parse
        // failure is logged at info and leaves the ids as they were.
        String ac = cookieMap.get("_ac");
        if (ac != null && (consumerId == null || appId == null)) {
            try {
                String json = new String(SecurityUtils.decodeBase64(ac), Charsets.UTF_8);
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
                log.info("_ac decode fail , _ac= " + ac);
            }
        }

        putIfNotNull(map, "consumer_id", consumerId);
        putIfNotNull(map, "app_id", appId);

        // The merge order sets precedence: incoming _coll_ cookies first, then the adslotId and
        // deviceId parameters, then putLogCookie entries. Each step overwrites earlier keys of the
        // same name.
        handleCookies(cookieMap, collCookie);
        handleParams(req, collCookie);
        handleLogCookie(req, collCookie);

        putIfNotEmpty(map, "cookie", collCookie);

        putUa(req, map);

        // A new formatter is made per call, and the timestamp is taken when the line is built,
        // after the request has finished.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        map.put("time", sdf.format(new Date()));

        String referer = getHeader(req, "referer");
        putIfNotNull(map, "referer", referer);

        String ip = getIpAddr(req);
        putIfNotNull(map, "ip", ip);

        accessLog.info(JSON.toJSONString(map));
    }

    private Map<String, Object> getExPair(R req) {
        return (Map<String, Object>) getAttribute(req, EX_ATTRIBUTE_KEY);
    }

    /**
     * Trims the User-Agent header and, when it is longer than 500 characters, keeps the first 499;
     * a 600-character value is logged as 499 characters. A missing or blank header adds no field.
     */
    private void putUa(R req, Map<String, Object> map) {
        String ua = org.apache.commons.lang3.StringUtils.trimToEmpty(getHeader(req, "user-agent"));
        if (ua.length() > 500) {
            ua = ua.substring(0, 499);
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(ua)) {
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

    protected abstract Map<String, String> getCookieMap(R req);

    /**
     * Copies only cookies whose names start with _coll_, such as those addCookieIfNeed set on
     * earlier responses.
     */
    private void handleCookies(Map<String, String> cookieMap, Map<String, String> collCookie) {
        for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
            String key = entry.getKey();
            String cookie = entry.getValue();

            if (key.startsWith("_coll_")) {
                collCookie.put(key, cookie);
            }
        }
    }

    private void handleParams(R req, Map<String, String> collCookie) {
        String slotId = getParameter(req, "adslotId");
        if (slotId != null) {
            collCookie.put("_coll_slot", slotId);
        }

        String deviceId = getParameter(req, "deviceId");
        if (deviceId != null) {
            collCookie.put("_coll_device", deviceId);
        }
    }

    private void handleLogCookie(R req, Map<String, String> collCookie) {
        Map<String, String> logCookie = getLogCookie(req);
        if (logCookie != null) {
            for (Map.Entry<String, String> entry : logCookie.entrySet()) {
                collCookie.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private Map<String, String> getLogCookie(R req) {
        return (Map<String, String>) getAttribute(req, LOG_COOKIE_ATTRIBUTE_KEY);
    }

    /**
     * Collapses non-overlapping pairs of slashes in one left-to-right pass: /a//b becomes /a/b,
     * while ///x becomes //x. Null or blank input is returned unchanged.
     */
    private String clearRequestURI(String requestURI) {
        if (org.apache.commons.lang3.StringUtils.isBlank(requestURI)) {
            return requestURI;
        }

        return org.apache.commons.lang3.StringUtils.replace(requestURI, "//", "/");
    }

    private String getCookieHost(String host) {
        if (host == null) {
            return null;
        }
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }

        String cookieHost = cookieHosts.get(host);
        // 从缓存获取
        if (cookieHost != null) {
            return cookieHost;
        }

        String hostLow = host.toLowerCase();

        if (hostLow.endsWith(".alpha.example")) {
            cookieHost = "alpha.example";
        } else if (hostLow.endsWith(".beta.example")) {
            cookieHost = "beta.example";
        } else if (hostLow.endsWith(".gamma.example")) {
            cookieHost = "gamma.example";
        } else if (hostLow.endsWith(".delta.example")) {
            cookieHost = "delta.example";
        }

        // 放入缓存
        if (cookieHost != null) {
            cookieHosts.put(host, cookieHost);
        }
        return cookieHost;
    }


    /**
     * The public setters store values as request attributes that processAccessLog reads back. Each
     * first calls ensureSafeCall, whose effect is up to the subclass.
     */
    public void setAppId(R req, Long appId) {
        ensureSafeCall();
        addAttribute(req, APP_ID_ATTRIBUTE_KEY, appId);
    }

    public void setConsumerId(R req, Long consumerId) {
        ensureSafeCall();
        addAttribute(req, CONSUMER_ID_ATTRIBUTE_KEY, consumerId);
    }

    private Long getAppId(R req) {
        Long appId = (Long) getAttribute(req, APP_ID_ATTRIBUTE_KEY);
        return appId;
    }


    private Long getConsumerId(R req) {
        Long consumerId = (Long) getAttribute(req, CONSUMER_ID_ATTRIBUTE_KEY);
        return consumerId;
    }

    /**
     * Creates the per-request map on first use; later calls add to the same map, so entries build
     * up over one request.
     */
    public void putLogCookie(R req, String key, String value) {
        ensureSafeCall();
        Map<String, String> map = (Map<String, String>) getAttribute(req, LOG_COOKIE_ATTRIBUTE_KEY);
        if (map == null) {
            map = new HashMap<>();
            addAttribute(req, LOG_COOKIE_ATTRIBUTE_KEY, map);
        }

        map.put(key, value);
    }

    /**
     * Entries appear in the record as the nested ex object.
     */
    public void putExPair(R req, String key, Object value) {
        ensureSafeCall();
        Map<String, Object> map = (Map<String, Object>) getAttribute(req, EX_ATTRIBUTE_KEY);
        if (map == null) {
            map = new HashMap<>();
            addAttribute(req, EX_ATTRIBUTE_KEY, map);
        }

        map.put(key, value);
    }

    /**
     * This class reads only the host key of this map, in getHost; other keys are stored but not
     * read here.
     */
    public void putOverWritePair(R req, String key, String value) {
        ensureSafeCall();
        Map<String, String> map = (Map<String, String>) getAttribute(req, OVERWRITE_ATTRIBUTE_KEY);
        if (map == null) {
            map = new HashMap<>();
            addAttribute(req, OVERWRITE_ATTRIBUTE_KEY, map);
        }

        map.put(key, value);
    }

    //覆盖path 到accesslog中。
    public void setOverWritePath(R req, String path) {
        // Unlike the setters above, this one skips ensureSafeCall. A blank path is ignored by
        // getPath.
        addAttribute(req, OW_PATH, path);
    }

    /**
     * 不记录当前请求的accesslog
     */
    public void dontWriteCurrentLog(R req) {
        // needLog checks this flag before anything else, so no line is written for this request.
        addAttribute(req, DONT_WRITE_CURRENT_ACCESSLOG, true);
    }


    /**
     * A non-blank override path wins, and it goes through the same slash collapsing and blacklist
     * checks as the real URI.
     */
    private String getPath(R req) {
        String path = (String) getAttribute(req, OW_PATH);
        if (StringUtils.isBlank(path)) {
            path = getRequestURI(req);
        }
        return path;
    }

    /**
     * Hook the public setters run to check the calling thread; the subclass decides whether a
     * mismatch throws or is only reported.
     */
    protected abstract void ensureSafeCall();
}
