/*
 * Narrows a Ribbon server list for load-test routing. Test settings come from a PerfTestDto in the
 * key map when present, otherwise from the thread's InternalPerfTestContext. Each server's scene
 * id and version are read from its discovery metadata. Servers are sorted into a test list and a
 * list of servers without a scene id, and the first non-empty one of test list, that list and the
 * original list is returned.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestDto;
import cn.com.talrevex.boot.utils.JarVersionUtils;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 负责过滤性能测试相关服务机器的ribbon策略, 按以下方式过滤:
 * (1)压测模式且为测试集群时, 优先返回压测场景id匹配且duibaBootVersion不低于1.2.251的机器
 * (2)否则返回未注册压测场景id的机器
 * (3)如果所有机器都被过滤掉, 则返回原列表
 */
public class PerfTestRibbonServerListFilter implements RibbonServerListFilter {

    @Override
    public List<Server> filter(List<Server> serverList, Object key) {
        if (serverList.isEmpty()) {
            return serverList;
        }
        // 存在非DiscoveryEnabledServer时不过滤
        for (Server s : serverList) {
            if (!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }
        PerfTestDto perfTestLoadBalancerKey = null;
        if (key != null && key instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> loadBalancerInfo = (Map<String, Object>) key;
            perfTestLoadBalancerKey = (PerfTestDto) loadBalancerInfo.get("perfTestDto");
        }
        // A DTO in the key overrides every value from the thread context, and test mode is on
        // whenever such a DTO exists, even if the thread context is not in test mode.
        boolean perfTestMode = perfTestLoadBalancerKey != null || InternalPerfTestContext.isCurrentInPerfTestMode();
        String contextSceneId = perfTestLoadBalancerKey != null ? perfTestLoadBalancerKey.getPerfTestSceneId() : InternalPerfTestContext.getCurrentSceneId();
        boolean isTestCluster = perfTestLoadBalancerKey != null ? perfTestLoadBalancerKey.isTestCluster() : InternalPerfTestContext.isTestCluster();
        List<Server> testList = new ArrayList<>();
        List<Server> prodList = new ArrayList<>();
        // Example: context scene "s1" on a test cluster, with servers A (scene "s1", version
        // 1.2.300), B (scene "s1", version 1.2.100) and C (no scene id), gives test list [A] and
        // other list [C], so [A] is returned. Without A the result is [C]. If every server carries
        // some scene id and none qualifies, the input list comes back.
        for (Server server : serverList) {
            String serverPerfSceneId = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("talrevex.perf.scene.id");
            // A server qualifies for the test list only if its scene id matches, and its
            // belreZoVersion, compared against "1.2.251", is equal or greater.
            if (perfTestMode && isTestCluster && sceneIdEquals(contextSceneId, serverPerfSceneId)) {
                String belreZoVersion = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("belreZoVersion");
                if (JarVersionUtils.isJarVersionEqualOrGreaterThan(belreZoVersion, "1.2.251")) {
                    testList.add(server);
                }
            }
            if (StringUtils.isBlank(serverPerfSceneId)) {
                prodList.add(server);
            }
        }

        if (CollectionUtils.isNotEmpty(testList)) {
            return testList;
        }
        if (CollectionUtils.isNotEmpty(prodList)) {
            return prodList;
        }
        return serverList;
    }

    /**
     * False when either id is null, so a server without a scene id never matches, even when the
     * context has none.
     */
    private boolean sceneIdEquals(String contextSceneId, String serverSceneId) {
        if (contextSceneId == null || serverSceneId == null) {
            return false;
        }
        return contextSceneId.equals(serverSceneId);
    }

}
