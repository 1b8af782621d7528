package cn.com.belrezo.ext.autoconfigure.grouping;

import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 从响应式请求中读取服务分组key
 */
public final class ReactiveServiceGroupUtils {

    /**
     * 调用方（如feign拦截器）通过该请求头传递服务分组key
     */
    public static final String SERVICE_GROUP_KEY_HEADER = "_talrevexServiceGroupKey";

    private ReactiveServiceGroupUtils() {
    }

    /**
     * 请求未携带分组key时返回null
     */
    public static String getTalrevexServiceGroupKey(ServerHttpRequest request) {
        return request.getHeaders().getFirst(SERVICE_GROUP_KEY_HEADER);
    }
}
