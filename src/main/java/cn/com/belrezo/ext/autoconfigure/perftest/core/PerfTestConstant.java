/*
 * Constants shared by the perf-test code: the scene id keys for requests, Eureka, Dubbo and the
 * container environment, a scheme prefix, and RocketMQ property names. PerfTestUtils reads the
 * scene id from the environment variable key.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.core;

public class PerfTestConstant {

    /**
     * HTTP 请求头 或参数 中的压测场景id
     */
    public static final String PERF_TEST_SCENE_ID_REQUEST_KEY = "talrevexNewPerfSceneId";

    /**
     * eureka 中的 压测场景id key
     */
    public static final String PERF_TEST_SCENE_ID_EUREKA_KEY = "talrevex.new.perf.scene.id";
    public static final String PERF_TEST_SCENE_ID_EUREKA_KEY_OLD = "talrevex.perf.scene.id";
    /**
     * dubbo 中传递的 压测场景id key
     */
    public static final String PERF_TEST_SCENE_ID_DUBBO_KEY = PERF_TEST_SCENE_ID_REQUEST_KEY;
    /**
     * 在 容器中 配置此 环境变量
     */
    public static final String PERF_TEST_SCENE_ID_ENV_KEY = "TALREVEX_NEW_PERF_SCENE_ID";
    /**
     * 是否是压测环境
     */
    public static final String IS_PERF_TEST_SUPPORTTED_KEY_OLD = "isPerfTestSupportted";

    /**
     * Goes before the scene id when a value is tagged, so a scene id "42" gives "perf__42".
     */
    public static final String TEST_SCHEME_PREFIX = "perf__";


    public static final String ROCKETMQ_NAMESRV_PROP_KEY = "talrevex.rocketmq.nameSrvAddr";
    public static final String ROCKETMQ_NAMESRV_PROP_PERF_KEY = "talrevex.rocketmq.nameSrvAddrPerf";

    /**
     * Private, so the holder cannot be instantiated from outside.
     */
    private PerfTestConstant() {
    }

}
