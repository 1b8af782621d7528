/*
 * Routes perf-test traffic to nodes registered under the same perf-test scene id, and other
 * traffic to nodes without one. The mode, scene id and test-cluster flag come from a PerfTestDto
 * under "perfTestDto" in a Map load-balancer key when one is present, and otherwise from
 * InternalPerfTestContext. The result is the scene matches if there are any, else the scene-less
 * nodes if there are any, else the input list.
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
import org.springframework.core.annotation.Order;

/**
 * 压测环境的服务过滤器：
 * 压测上下文中优先选择同场景的压测节点，否则选择不带压测场景的节点
 *
 */
@Order(0)
public class PerfTestRibbonServerListFilter implements RibbonServerListFilter {
    @Override
    public List<Server> filter(List<Server> serverList, Object key) {
        // serverList is dereferenced directly, so it must be non-null; an empty list is returned
        // as is.
        if (serverList.isEmpty()) {
            return serverList;
        }
        //只允许 DiscoveryEnabledServer 进入该过滤器处理
        for (Server s : serverList) {
            if (!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }
        PerfTestDto perfTestLoadBalancerKey = null;
        if (key != null && key instanceof Map) {
            Map<String, Object> loadBalancerInfo = (Map<String, Object>) key;
            perfTestLoadBalancerKey = (PerfTestDto) loadBalancerInfo.get("perfTestDto");
        }
        //当前上下文是否在压测模式
        boolean perfTestMode = perfTestLoadBalancerKey != null || InternalPerfTestContext.isCurrentInPerfTestMode();
        // With a PerfTestDto, the scene id and the cluster flag both come from it; the context is
        // read only when there is no PerfTestDto.
        String contextSceneId = perfTestLoadBalancerKey != null ? perfTestLoadBalancerKey.getPerfTestSceneId() : InternalPerfTestContext.getCurrentSceneId();
        boolean isTestCluster = perfTestLoadBalancerKey != null ? perfTestLoadBalancerKey.isTestCluster() : InternalPerfTestContext.isTestCluster();

        List<Server> testList = new ArrayList<>(serverList.size());
        List<Server> prodList = new ArrayList<>(serverList.size());
        for (Server server : serverList) {
            String serverPerfSceneId = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("talrevex.perf.scene.id");
            //上下文在压测并且是压测集群并且场景相同的节点，加入压测结果集
            if (perfTestMode && isTestCluster && sceneIdEquals(contextSceneId, serverPerfSceneId)) {
                String belreZoVersion = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("belreZoVersion");
                // A matching node running a belreZoVersion below 1.2.251 is left out of
                // testList. Because it has a scene id, it is also left out of prodList.
                if (JarVersionUtils.isJarVersionEqualOrGreaterThan(belreZoVersion, "1.2.251")) {
                    testList.add(server);
                }
            }
            // 不包含压测sceneId的节点，加入生产结果集
            if (StringUtils.isBlank(serverPerfSceneId)) {
                prodList.add(server);
            }
        }

        if (CollectionUtils.isNotEmpty(testList)) {
            return testList;
        }

        // Example: outside perf mode, node A (no scene id) and node B (scene s1) give prodList
        // [A]. If every node had a scene id, the whole input would come back.
        return CollectionUtils.isNotEmpty(prodList) ? prodList : serverList;
    }

    /**
     * A null on either side never matches, so a perf context without a scene id selects no test
     * nodes.
     */
    private boolean sceneIdEquals(String contextSceneId, String serverSceneId) {
        if (contextSceneId == null || serverSceneId == null) {
            return false;
        }
        return contextSceneId.equals(serverSceneId);
    }

}
