/*
 * Reads the service group key from a reactive request's headers, taking the first value and using
 * the same header name as the servlet filter.
 */
package cn.com.belrezo.ext.autoconfigure.grouping;

import cn.com.belrezo.ext.autoconfigure.grouping.filter.ServiceGroupFilter;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 从响应式请求中读取服务分组key
 */
public final class ReactiveServiceGroupUtils {

    private ReactiveServiceGroupUtils() {
    }

    /**
     * 请求未携带分组key时返回null
     */
    public static String getTalrevexServiceGroupKey(ServerHttpRequest request) {
        return request.getHeaders().getFirst(ServiceGroupFilter.SERVICE_GROUP_KEY_HEADER);
    }
}
