/*
 * Rate-limits HTTP requests per logged-in consumer and per app and request URI, and writes a busy
 * HTML page when a limit is hit. Per-app limits come from ZooKeeper: each child of /QpsLimit is
 * named by an app id and holds a JSON array of URI prefix, per-second limit and finish time. They
 * are read at construction and again whenever the data of /QpsLimit changes. Counts live in two
 * Guava caches whose entries expire a fixed number of seconds after creation, so each window
 * allows the per-second limit times the window length. Callers run doLimit for each request, stop
 * handling it when it returns true, and call destroy on shutdown.
 */
package cn.com.talrevex.filter;

import com.alibaba.fastjson.JSONArray;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.I0Itec.zkclient.IZkDataListener;
import org.I0Itec.zkclient.ZkClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 限流代理，根据用户id或应用和请求uri动态进行请求限流
 *
 */
@Deprecated
public class QpsLimitProxy {

    private static Logger log = LoggerFactory.getLogger(QpsLimitProxy.class);

    private static final int DEFAULT_USER_QPS_LIMIT = 15;

    /**
     * Allowed requests per second for one consumer. It is multiplied by the window length at each
     * check, so setUserQpsLimit takes effect on the next request.
     */
    private int userQpsLimit = DEFAULT_USER_QPS_LIMIT;

    private ZkClient zkClient;

    /**
     * Request count per consumer id for the current window; the loader starts each count at 0.
     */
    private LoadingCache<Long, AtomicInteger> consumerId2QpsCache;

    /**
     * Window length in seconds, from 1 to 10. Both caches expire entries this long after creation,
     * and both limits are scaled by it.
     */
    private int qpsDataCacheSeconds;

    /**
     * Maps app id to URI prefix to limit. App id 0 holds limits applied to every app on top of its
     * own, and each reload replaces an app's inner map whole.
     */
    private ConcurrentMap<Long,ConcurrentMap<String,AppUriQpsLimit>> appId2uri2qpsLimitMap = new ConcurrentHashMap<Long, ConcurrentMap<String, AppUriQpsLimit>>();

    /**
     * Request count per "appId-requestUri" key, e.g. "12-/game/play". It is keyed by the full URI
     * rather than the matched prefix, so URIs under one prefix keep separate counters.
     */
    private LoadingCache<String,AtomicInteger> appIdUri2QpsCache;

    public QpsLimitProxy(String zkServers){
        this(zkServers,1);
    }

    public QpsLimitProxy(String zkServers, int qpsDataCacheSeconds) {
        if (qpsDataCacheSeconds < 1 || qpsDataCacheSeconds>10) {
            throw new IllegalArgumentException("qpsDataCacheSeconds must between 1 and 10");
        }
        this.qpsDataCacheSeconds = qpsDataCacheSeconds;
        zkClient = new ZkClient(zkServers);

        // Loads limits before subscribing so they apply from the first request. The listener then
        // reloads every child whenever the data of /QpsLimit is written.
        readQpsLimitData("/QpsLimit");

        zkClient.subscribeDataChanges("/QpsLimit",new IZkDataListener() {
            @Override
            public void handleDataChange(String parentPath, Object parentData) throws Exception {
                readQpsLimitData(parentPath);
            }
            // Deleting /QpsLimit leaves the last loaded limits in force.
            @Override
            public void handleDataDeleted(String dataPath) throws Exception {
                //do nothing
            }
        });

        //创建用户qps二级缓存
        consumerId2QpsCache = CacheBuilder.newBuilder()
                .expireAfterWrite(qpsDataCacheSeconds, TimeUnit.SECONDS)
                .concurrencyLevel(4).initialCapacity(10000).maximumSize(1000000L)
                .build(new CacheLoader<Long, AtomicInteger>() {
                    @Override
                    public AtomicInteger load(Long key) throws Exception {
                        // Incrementing this object is not a cache write, so the entry still
                        // expires qpsDataCacheSeconds after it was loaded, and the next window
                        // starts again from 0.
                        return new AtomicInteger(0);
                    }
                });

        //创建应用qps二级缓存
        appIdUri2QpsCache = CacheBuilder.newBuilder()
                .expireAfterWrite(qpsDataCacheSeconds, TimeUnit.SECONDS)
                .concurrencyLevel(4).initialCapacity(10000).maximumSize(1000000L)
                .build(new CacheLoader<String, AtomicInteger>() {
                    @Override
                    public AtomicInteger load(String key) throws Exception {
                        return new AtomicInteger(0);
                    }
                });

    }

    /**
     * Rebuilds the limits for each child of the node. A null or empty JSON array removes that
     * app's limits; otherwise the app gets a new map of the entries whose finish time is still
     * ahead, keyed by URI prefix. Apps with no child node are left as they were. Passing true to
     * readData returns null instead of throwing when the child is gone.
     */
    private void readQpsLimitData(String parentPath) {
        if(zkClient.exists(parentPath)){
            List<String> list = zkClient.getChildren(parentPath);
            for(String path:list){
                if(path==null){
                    continue;
                }
                String data = zkClient.readData(parentPath+"/"+path,true);
                Long appId = Long.valueOf(path);
                if(data==null){
                    appId2uri2qpsLimitMap.remove(appId);
                    continue;
                }
                List<AppUriQpsLimit> limitList = JSONArray.parseArray(data,AppUriQpsLimit.class);
                if(limitList==null || limitList.isEmpty()){
                    appId2uri2qpsLimitMap.remove(appId);
                    continue;
                }
                ConcurrentMap<String,AppUriQpsLimit> uri2qpsLimitMap = new ConcurrentHashMap<String, AppUriQpsLimit>();
                Date now = new Date();
                for(AppUriQpsLimit limit:limitList){
                    // Entries that have already finished are dropped here; ones that finish later
                    // are removed lazily in getAppUriQpsLimit.
                    if(limit.getFinishTime().after(now)){
                        uri2qpsLimitMap.put(limit.getLimitUri(),limit);
                    }
                }
                appId2uri2qpsLimitMap.put(appId,uri2qpsLimitMap);
            }
        }
    }


    /**
     * 进行限流
     * @return  当返回true时，代表请求被限流了；返回false，表示请求未被限流。
     */
    public boolean doLimit(HttpServletRequest request, HttpServletResponse response, Long consumerId, Long appId) throws IOException, ServletException {
        // Test mode skips only the consumer check; app limits still apply.
        if (consumerId != null
                && !isTestMode(request)) {
            //测试模式下，不对用户限流
            //如果用户已经登录，根据用户计算qps
            boolean limited = limitByConsumer(consumerId, response);
            if (limited) {
                return true;
            }
        }
        // Without an app id, only the consumer limit is checked.
        if(appId!=null){
            String requestUri = request.getRequestURI();
            //先根据应用id和uri计算qps
            boolean limited = limitByAppAndUri(appId, requestUri, response);
            if (limited) {
                return true;
            }
            //再根据默认应用id(0)和uri计算qps
            limited = limitByAppAndUri(0L, requestUri, response);
            if (limited) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前请求是否在测试模式中，测试模式下可以绕过某些限制
     */
    private boolean isTestMode(HttpServletRequest request) {
        // A parameter value of "1" or "true" decides at once. Any other value, or no parameter,
        // falls through to the cookies, so ?_talrevexPerf=0 with a cookie of 1 still means test
        // mode.
        boolean isTestMode = false;
        String testInParameter = request.getParameter("_talrevexPerf");
        if (testInParameter!=null && ("1".equals(testInParameter) || "true".equals(testInParameter))) {
            isTestMode = true;
        }
        else {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if ("_talrevexPerf".equals(cookie.getName())
                            && ("1".equals(cookie.getValue()) || "true".equals(cookie.getValue()))) {
                        isTestMode = true;
                    }
                }
            }
        }
        return isTestMode;
    }

    /**
     * 为每个应用和请求的uri分别计算qps，返回是否达到限流阈值
     */
    private boolean limitByAppAndUri(Long appId, String requestUri, HttpServletResponse response) throws IOException {
        AppUriQpsLimit qpsLimit = getAppUriQpsLimit(appId, requestUri);
        if(qpsLimit==null){
            //没查询到指定的AppUriQpsLimit
            return false;
        }
        Integer qpsLimitInteger = qpsLimit.getQpsLimit();
        // A limit of 0 or less rejects every matching request without counting it.
        if(qpsLimitInteger<=0){
            //限流，返回繁忙页面
            showBusyPage(response);
            return true;
        }
        try {
            AtomicInteger qpsAtomic = appIdUri2QpsCache.get(appId + "-" + requestUri);
            int qps = qpsAtomic.get();
            // Example: a limit of 10 with a 2-second window allows 20 requests; the 21st sees qps
            // 20 >= 20 and gets the busy page. Rejected requests are not counted.
            if(qps>=qpsLimitInteger *qpsDataCacheSeconds){
                //达到了限流点，返回繁忙页面
                showBusyPage(response);
                log.warn("app:{} qps:{},超出{}",appId, qps, qpsLimitInteger);
                return true;
            }
            else{
                qpsAtomic.incrementAndGet();
            }
        } catch (ExecutionException e) {
            // If the loader fails, the request is let through uncounted.
            log.error("",e);
        }
        return false;
    }

    /**
     * 根据用户id计算qps，返回是否达到限流阈值
     */
    private boolean limitByConsumer(Long consumerId, HttpServletResponse response) throws IOException {
        try {
            AtomicInteger qpsAtomic = consumerId2QpsCache.get(consumerId);
            int qps = qpsAtomic.get();
            // Example: the default 15 with a 3-second window gives 45, so the 46th request in a
            // window is rejected. A user limit of 0 or less rejects every logged-in request.
            int limit = qpsDataCacheSeconds *userQpsLimit;
            if(qps>=limit){
                //达到了限流点，返回繁忙页面
                showBusyPage(response);
                log.warn("user:{} qps:{},超出{}",consumerId, qps, userQpsLimit);
                return true;
            }
            else{
                qpsAtomic.incrementAndGet();
            }
        } catch (ExecutionException e) {
            log.error("",e);
        }
        return false;
    }

    /**
     * 根据应用id和uri，找到目前还有效的限流配置
     */
    private AppUriQpsLimit getAppUriQpsLimit(Long appId, String requestUri) {
        ConcurrentMap<String,AppUriQpsLimit> uri2qpsLimitMap = appId2uri2qpsLimitMap.get(appId);
        if(uri2qpsLimitMap==null){
            //未设置此应用的限流数据
            return null;
        }
        // Matches by prefix, so "/game" also covers "/gameover". When several prefixes match,
        // which one is returned depends on ConcurrentHashMap iteration order.
        for(Map.Entry<String,AppUriQpsLimit> entry:uri2qpsLimitMap.entrySet()){
            if(requestUri.startsWith(entry.getKey())){
                //匹配到了限流配置
                AppUriQpsLimit qpsLimit = entry.getValue();
                if(qpsLimit.isExpired()){
                    //限流配置已经过期了，那么删除该配置
                    uri2qpsLimitMap.remove(entry.getKey(),qpsLimit);
                    if(uri2qpsLimitMap.isEmpty()){
                        appId2uri2qpsLimitMap.remove(appId);
                    }
                }else{
                    //找到一个有效的限流配置，那么直接返回
                    return qpsLimit;
                }
            }
        }
        return null;
    }

    /**
     * After this, limits no longer refresh from ZooKeeper, but the loaded ones stay in memory and
     * doLimit keeps using them.
     */
    public void destroy(){
        zkClient.unsubscribeAll();
        zkClient.close();
    }

    private void showBusyPage(HttpServletResponse response) throws IOException {
        // Content type and encoding are set before getWriter, because later changes do not affect
        // the writer's charset.
        response.setContentType("text/html;charset=UTF-8");
        response.setCharacterEncoding("utf-8");
        String busyPageHtml = "<!DOCTYPE html>\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "<head>\n" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\" />\n" +
                "<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n" +
                "<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black-translucent\">\n" +
                "<meta content=\"telephone=no\" name=\"format-detection\" />\n" +
                "<title>系统繁忙，请稍后再试</title>\n" +
                "<link rel=\"apple-touch-icon\" href=\"images/app-icon.png\"/>\n" +
                "<link href=\"//cdn.example/webapp/css/404.css\" rel=\"stylesheet\" type=\"text/css\" />\n" +
                "</head>\n" +
                "<body>\n" +
                "<div class=\"content\">\n" +
                "\t<img name=\"\" src=\"//cdn.example/assets/images/error.png\" alt=\"\">\n" +
                "\t<h1>系统繁忙，请稍后再试</h1>\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>\n\n";
        PrintWriter out = null;
        try {
            out = response.getWriter();
            out.write(busyPageHtml);
        }
        finally {
            if(out!=null){
                // Closing the writer commits the response, so the caller cannot write further
                // output.
                out.close();
            }
        }
    }

    public void setUserQpsLimit(int userQpsLimit) {
        this.userQpsLimit = userQpsLimit;
    }

    public int getUserQpsLimit() {
        return userQpsLimit;
    }

    /**
     * 限流数据
     */
    private static class AppUriQpsLimit{
        /**
         * A limit stops applying once this time passes. Both loading and isExpired compare it, so
         * each limit needs one.
         */
        private Date finishTime;
        /**
         * Allowed requests per second for URIs starting with limitUri.
         */
        private Integer qpsLimit;
        private String limitUri;

        /**
         * The no-argument constructor and the setters let fastjson build instances from the
         * ZooKeeper JSON.
         */
        public AppUriQpsLimit(){

        }

        public AppUriQpsLimit(Date finishTime, Integer qpsLimit, String limitUri) {
            this.finishTime = finishTime;
            this.qpsLimit = qpsLimit;
            this.limitUri = limitUri;
        }

        /**
         * 缓存的限流数据是否过期了
         */
        public boolean isExpired(){
            return finishTime.before(new Date());
        }
        public Date getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(Date finishTime) {
            this.finishTime = finishTime;
        }

        public Integer getQpsLimit() {
            return qpsLimit;
        }

        public void setQpsLimit(Integer qpsLimit) {
            this.qpsLimit = qpsLimit;
        }

        public String getLimitUri() {
            return limitUri;
        }

        public void setLimitUri(String limitUri) {
            this.limitUri = limitUri;
        }
    }
}
