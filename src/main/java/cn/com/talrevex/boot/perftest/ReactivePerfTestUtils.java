package cn.com.talrevex.boot.perftest;

import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * 压测工具类的 webflux 版本，读取与 {@link PerfTestUtils} 相同的请求头、参数与cookie
 */
public final class ReactivePerfTestUtils {

    private ReactivePerfTestUtils() {
    }

    /**
     * 是否为压测请求
     */
    public static boolean isPerfTestRequest(ServerHttpRequest request) {
        if ("true".equals(request.getHeaders().getFirst(PerfTestUtils.PERF_TEST_MODE_HEADER))) {
            return true;
        }
        if (PerfTestUtils.isTrue(request.getHeaders().getFirst(PerfTestUtils.PERF_TEST_KEY))
                || PerfTestUtils.isTrue(request.getQueryParams().getFirst(PerfTestUtils.PERF_TEST_KEY))) {
            return true;
        }
        HttpCookie cookie = request.getCookies().getFirst(PerfTestUtils.PERF_TEST_KEY);
        return cookie != null && PerfTestUtils.isTrue(cookie.getValue());
    }

    /**
     * 请求中的压测场景id，没有时返回null
     */
    public static String getPerfTestSceneId(ServerHttpRequest request) {
        String sceneId = request.getHeaders().getFirst(PerfTestUtils.PERF_TEST_SCENE_ID_KEY);
        return sceneId != null ? sceneId : request.getQueryParams().getFirst(PerfTestUtils.PERF_TEST_SCENE_ID_KEY);
    }

    /**
     * 请求是否来自压测集群
     */
    public static boolean isPerfTestCluster(ServerHttpRequest request) {
        String value = request.getHeaders().getFirst(PerfTestUtils.PERF_TEST_CLUSTER_KEY);
        return Boolean.parseBoolean(value != null ? value : request.getQueryParams().getFirst(PerfTestUtils.PERF_TEST_CLUSTER_KEY));
    }
}
