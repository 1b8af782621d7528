/*
 * Gives other packages access to PerfTestContext's package-private mark and query methods. Each
 * call reads or replaces the calling thread's perf-test context, so markAsPerfTest needs a
 * matching markAsNormal.
 */
package cn.com.talrevex.boot.perftest;

/**
 * 压测相关类，对外提供 PerfTestContext 中的方法
 *
 */
public class InternalPerfTestContext {
    public static boolean isCurrentInPerfTestMode() {
        return PerfTestContext.isCurrentInPerfTestMode();
    }

    public static String getCurrentSceneId() {
        return PerfTestContext.getCurrentSceneId();
    }

    public static boolean isTestCluster() {
        return PerfTestContext.isTestCluster();
    }

    public static void markAsPerfTest(String sceneId, boolean isTestCluster) {
        PerfTestContext.markAsPerfTest(sceneId, isTestCluster);
    }

    public static void markAsNormal() {
        PerfTestContext.markAsNormal();
    }
}
