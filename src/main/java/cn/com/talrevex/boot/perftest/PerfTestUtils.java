package cn.com.talrevex.boot.perftest;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 压测工具类：判断压测环境，以及从http请求中读取压测标识。
 * 上游以请求头 isPerfTestMode=true、_talrevexPerfSceneId、_talrevexPerfTestCluster 传递压测信息
 * （见 Feign 的压测拦截器），页面流量以参数或cookie _talrevexPerf=1/true 标识。
 */
public final class PerfTestUtils {

    public static final String PERF_TEST_MODE_HEADER = "isPerfTestMode";
    public static final String PERF_TEST_KEY = "_talrevexPerf";
    public static final String PERF_TEST_SCENE_ID_KEY = "_talrevexPerfSceneId";
    public static final String PERF_TEST_CLUSTER_KEY = "_talrevexPerfTestCluster";

    private PerfTestUtils() {
    }

    /**
     * 当前机器是否为压测环境（容器中配置了压测场景id环境变量）
     */
    public static boolean isPerfTestEnv() {
        return cn.com.belrezo.ext.autoconfigure.perftest.core.utils.PerfTestUtils.isPerfTestEnv();
    }

    /**
     * 当前机器的压测场景id，非压测环境为null
     */
    public static String getSceneId() {
        return cn.com.belrezo.ext.autoconfigure.perftest.core.utils.PerfTestUtils.getSceneId();
    }

    /**
     * 是否为压测请求
     */
    public static boolean isPerfTestRequest(HttpServletRequest request) {
        if ("true".equals(request.getHeader(PERF_TEST_MODE_HEADER))) {
            return true;
        }
        if (isTrue(request.getHeader(PERF_TEST_KEY)) || isTrue(request.getParameter(PERF_TEST_KEY))) {
            return true;
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (PERF_TEST_KEY.equals(cookie.getName()) && isTrue(cookie.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 请求中的压测场景id，没有时返回null
     */
    public static String getPerfTestSceneId(HttpServletRequest request) {
        String sceneId = request.getHeader(PERF_TEST_SCENE_ID_KEY);
        return sceneId != null ? sceneId : request.getParameter(PERF_TEST_SCENE_ID_KEY);
    }

    /**
     * 请求是否来自压测集群
     */
    public static boolean isPerfTestCluster(HttpServletRequest request) {
        String value = request.getHeader(PERF_TEST_CLUSTER_KEY);
        return Boolean.parseBoolean(value != null ? value : request.getParameter(PERF_TEST_CLUSTER_KEY));
    }

    static boolean isTrue(String value) {
        return "1".equals(value) || "true".equals(value);
    }
}
