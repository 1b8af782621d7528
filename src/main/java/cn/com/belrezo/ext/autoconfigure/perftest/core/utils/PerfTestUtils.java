/*
 * Reads the perf-test scene id once from the container environment and reports whether it is set.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.core.utils;

import cn.com.belrezo.ext.autoconfigure.perftest.core.PerfTestConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 压测工具类
 */
public class PerfTestUtils {

    private PerfTestUtils() {
    }

    /**
     * Read at class load and trimmed to null, so an unset or blank variable yields null.
     */
    private static final String PERF_TEST_SCENE_ID_IN_ENV = StringUtils.trimToNull(System.getenv(PerfTestConstant.PERF_TEST_SCENE_ID_ENV_KEY));

    public static boolean isPerfTestEnv() {
        return StringUtils.isNotBlank(PERF_TEST_SCENE_ID_IN_ENV);
    }

    public static String getSceneId() {
        return PERF_TEST_SCENE_ID_IN_ENV;
    }

}
