/*
 * Narrows a Ribbon server list by the performance-test scene id that each discovery-registered
 * instance carries in its metadata. Test traffic stays on instances of the same scene, and other
 * traffic stays on instances without one. A test machine that finds no matching instance fails the
 * call unless the target application is listed as unsupported.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.cloud.netflix.ribbon;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.UnsupportedAppsHolder;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;

@Order(0)
public class PerfTestRibbonServerListFilter implements RibbonServerListFilter {

    @Override
    public List<Server> filter(List<Server> serverList, Object key) {
        // The list is returned unchanged when it is empty or when any entry lacks discovery
        // metadata.
        if (serverList.isEmpty()) {
            return serverList;
        }
        for (Server s : serverList) {
            if (!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }
        final String currentSceneId = PerfTestUtils.getSceneId();
        String targetAppName = null;
        final List<Server> testList = new ArrayList<>(serverList.size());
        final List<Server> prodList = new ArrayList<>(serverList.size());
        // 优先匹配相同的测试场景
        for (Server server : serverList) {
            final String targetSceneId = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("talrevex.new.perf.scene.id");
            if (StringUtils.isBlank(targetAppName)) {
                // The application name comes from the first server, lowercased, and is used only
                // for the unsupported-app check and the error text.
                targetAppName = server.getMetaInfo().getAppName().toLowerCase();
            }
            if (sceneIdEquals(currentSceneId, targetSceneId)) {
                testList.add(server);
            }
            if (StringUtils.isBlank(targetSceneId)) {
                prodList.add(server);
            }
        }

        // 相同场景编号
        if (CollectionUtils.isNotEmpty(testList)) {
            // Example: with current scene s1, instances tagged s1 and untagged yield just the s1
            // instance. With no current scene and only untagged instances, the untagged ones are
            // returned.
            return testList;
        }
        // 当前是压测环境，并且目标应用不在 unsupportedApps 列表中
        if (StringUtils.isNotBlank(currentSceneId) && !UnsupportedAppsHolder.isUnsupportedApp(targetAppName)) {
            throw new IllegalStateException("当前机器是压测机器，但是找不到相同场景id的压测机器。并且目标应用：" + targetAppName + " 不在【unsupportApps】中，流程无法继续往下调用");
        }

        // 非压测环境机器
        if (CollectionUtils.isNotEmpty(prodList)) {
            return prodList;
        }

        return serverList;
    }

    /**
     * Null on either side never matches, so a machine without a scene id never lands in the test
     * list.
     */
    private boolean sceneIdEquals(String currentSceneId, String targetSceneId) {
        if (currentSceneId == null || targetSceneId == null) {
            return false;
        }
        return currentSceneId.equals(targetSceneId);
    }
}
