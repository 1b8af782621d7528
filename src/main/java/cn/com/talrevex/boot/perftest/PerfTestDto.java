/*
 * Immutable holder for a perf-test scene id and a test-cluster flag, where a null scene id means
 * the message is not a perf-test message.
 */
package cn.com.talrevex.boot.perftest;

/**
 * 压测相关信息dto
 *
 */
public final class PerfTestDto {
    /**
     * 压测场景id
     */
    private final String perfTestSceneId;

    public static final String PERF_TEST_DTO_KEY = "perfTestDto";

    /**
     * 是否为压测集群
     */
    private final boolean isTestCluster;


    public PerfTestDto(String perfTestSceneId, boolean isTestCluster) {
        this.perfTestSceneId = perfTestSceneId;
        this.isTestCluster = isTestCluster;
    }

    /**
     * @return 本次消息内容是否属于压测集群， 非压测消息（压测场景id为空）时会返回false
     */
    public boolean isTestCluster() {
        // Example: new PerfTestDto(null, true).isTestCluster() is false, because the cluster flag
        // counts only when there is a scene id.
        return isTestCluster && perfTestSceneId != null;
    }



    /**
     * 判定压测场景是否相等
     * @return true：若两个压测场景id都不为空且相等
     */
    public boolean sceneIdEquals(String serverPerfSceneId) {
        // Two null ids count as not equal here.
        if (perfTestSceneId == null || serverPerfSceneId == null) {
            return false;
        }
        return perfTestSceneId.equals(serverPerfSceneId);
    }


    @Override
    public String toString() {
        // isTestCluster is left out of the text.
        return "PerfTestDto{" +
                "perfTestSceneId='" + perfTestSceneId + '\'' +
                '}';
    }

    public String getPerfTestSceneId() {
        return perfTestSceneId;
    }
}
