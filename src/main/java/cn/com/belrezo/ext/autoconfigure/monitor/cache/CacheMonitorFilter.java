/*
 * A servlet filter that answers cache monitor queries itself and passes every other request on. It
 * strips the context path, takes the text after the prefix as the action, calls the matching
 * static CacheMonitorManager operation and writes the result as JSON. Only exact action names are
 * handled, so a subpath such as "list/x" goes down the chain.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.cache;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 缓存监控的查询入口(/monitor/cache/*)：
 * list 所有缓存名，value 按缓存名和key查值，record 按缓存名和key分页查变化记录，
 * clear 清空所有缓存，refresh 重新判断本机是否记录缓存变化
 */
public class CacheMonitorFilter implements Filter {

    private static final String PREFIX = "/monitor/cache/";

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // Removing the context path lets one prefix work at any deployment path.
        // "/shop/monitor/cache/list" under context "/shop" becomes "/monitor/cache/list".
        String uri = request.getRequestURI().substring(request.getContextPath().length());
        // Requests outside the prefix get an empty action, which falls to the default branch and
        // continues the chain.
        String action = uri.startsWith(PREFIX) ? uri.substring(PREFIX.length()) : "";
        String cacheName = request.getParameter("cacheName");
        String key = request.getParameter("key");
        Object result;
        switch (action) {
            case "list":
                result = CacheMonitorManager.getAllCache();
                break;
            case "value":
                result = CacheMonitorManager.getCacheValueByKey(cacheName, key);
                break;
            case "record":
                // isNumeric accepts digits only, so "2" becomes 2 while "-1", "abc" or a missing
                // page pass null and leave the page choice to the manager.
                String page = request.getParameter("page");
                result = CacheMonitorManager.getRecord(cacheName, key,
                        StringUtils.isNumeric(page) ? Integer.valueOf(page) : null);
                break;
            case "clear":
                CacheMonitorManager.clearAllCacheValue();
                result = "ok";
                break;
            case "refresh":
                // Re-evaluates whether this machine records changes, then returns the resulting
                // flag value.
                CacheMonitorManager.changeOpenRecord();
                result = CacheMonitorManager.isOpenRecord;
                break;
            default:
                // Returns right after the chain, so nothing is written to the response for unknown
                // actions.
                chain.doFilter(servletRequest, servletResponse);
                return;
        }
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Set before getWriter, so the writer encodes the JSON as UTF-8. Calling getWriter first
        // would fix the default charset.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JSON.toJSONString(result));
    }

    @Override
    public void destroy() {
    }
}
