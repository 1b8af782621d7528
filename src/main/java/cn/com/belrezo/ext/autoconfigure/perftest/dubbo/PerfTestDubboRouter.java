/*
 * Dubbo router that picks providers for a call by perf-test scene id. Providers whose
 * "talrevexNewPerfSceneId" equals the current scene id win. Failing that, perf traffic to an app
 * not listed in UnsupportedAppsHolder gets an empty list. Otherwise providers without that
 * parameter are chosen, and all providers are returned as a last resort. With current "s1" and
 * providers A(s1), B(s2) and C(none), only A is returned. With current "s3" and a supported app
 * the list is empty. With no scene id it is C.
 */
package cn.com.belrezo.ext.autoconfigure.perftest.dubbo;

import cn.com.talrevex.boot.perftest.PerfTestUtils;
import cn.com.belrezo.ext.autoconfigure.perftest.core.UnsupportedAppsHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;

public class PerfTestDubboRouter extends AbstractRouter {

    public PerfTestDubboRouter(URL url) {
        this.setUrl(url);
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        if (CollectionUtils.isEmpty(invokers)) {
            return invokers;
        }

        String currentSceneId = PerfTestUtils.getSceneId();

        // 目标应用名，用于压测实例不足时，是否允许找不到目标压测服务实例就去生产查找
        String targetAppName = null;

        // 优先选用有该sceneId的压测节点（即相同sceneId的压测节点，多个压测节点，每个节点的sceneId都不同）
        List<Invoker<T>> currentSceneList = new ArrayList<>(invokers.size());
        // 生产机器列表
        List<Invoker<T>> prodList = new ArrayList<>(invokers.size());

        for (Invoker<T> invoker : invokers) {
            URL dubboUrl = invoker.getUrl();
            String targetSceneId = dubboUrl.getParameter("talrevexNewPerfSceneId");
            // The application name comes from the first provider that has "remote.application",
            // and it decides the fast-fail check below.
            if (StringUtils.isBlank(targetAppName)) {
                targetAppName = dubboUrl.getParameter("remote.application");
            }
            // 当前压测链路与对应Provide的SceneId一致
            if (sceneIdEquals(currentSceneId, targetSceneId)) {
                currentSceneList.add(invoker);
            }
            // 生产机器 没有变量duibaNewPerfSceneId说明是生产机器
            if (StringUtils.isBlank(targetSceneId)) {
                prodList.add(invoker);
            }
        }
        if (CollectionUtils.isNotEmpty(currentSceneList)) {
            // 有压测节点 返回此压测节点
            return currentSceneList;
        }

        // 有压测流量，但是应用已经进行压测码改造，但 没找到压测实例 的情况
        if (StringUtils.isNotBlank(currentSceneId) && !UnsupportedAppsHolder.isUnsupportedApp(targetAppName)) {
            // 快速失败
            return Collections.emptyList();
        }

        if (CollectionUtils.isNotEmpty(prodList)) {
            // 返回生产机器
            return prodList;
        }

        // 相同sceneId节点 与 生产节点 都无法满足时， 返回该服务的所有节点
        return invokers;
    }

    /**
     * sceneId相等判断，若其中一个为null时返回false（null值不应有相同sceneId的压测节点）
     */
    private boolean sceneIdEquals(String sceneId1, String sceneId2) {
        // With no current scene id nothing matches, so normal traffic skips straight to the
        // production list.
        if (sceneId1 == null || sceneId2 == null) {
            return false;
        }
        return sceneId1.equals(sceneId2);
    }
}
