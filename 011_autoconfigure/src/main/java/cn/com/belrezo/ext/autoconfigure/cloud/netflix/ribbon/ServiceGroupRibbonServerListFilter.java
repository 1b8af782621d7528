/*
 * Narrows Ribbon's candidate servers to those whose Eureka metadata group key matches the
 * request's group key. The request key is read from the "_talrevexServiceGroupKey" entry of a Map
 * load-balancer key, or from ServiceGroupContext when that is blank. Matching servers are returned
 * first. Failing that, a request that names a group gets the servers with no group metadata.
 * Otherwise the list passes through unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;

/**
 * 服务分组过滤器：
 * 优先选择分组与当前请求一致的机器，没有时选择不包含分组信息的机器
 */
@Order(-1)
public class ServiceGroupRibbonServerListFilter implements RibbonServerListFilter {

    @Override
    public List<Server> filter(List<Server> serverList, Object loadBalancerKey) {
        // Null or empty input is returned as is, before any cast.
        if (CollectionUtils.isEmpty(serverList)) {
            return serverList;
        }
        // 只允许DiscoveryEnabledServer进入过滤器处理
        for (Server s : serverList) {
            // A single server of another type turns off filtering for the whole list, since the
            // metadata reads below cast every server to DiscoveryEnabledServer.
            if (!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }

        String currentServiceGroupKey = null;
        if (loadBalancerKey != null && loadBalancerKey instanceof Map) {
            Map<String, Object> loadBalancerInfo = (Map<String, Object>) loadBalancerKey;
            currentServiceGroupKey = (String) loadBalancerInfo.get("_talrevexServiceGroupKey");
        }

        // loadBalancerKey中未指定分组时，取上下文中的分组
        if (StringUtils.isBlank(currentServiceGroupKey)) {
            currentServiceGroupKey = ServiceGroupContext.getCurrentGroupKey();
        }

        List<Server> havePriorityList = new ArrayList<>(serverList.size());
        // 不包含分组信息的机器
        List<Server> noGroupKeyServerList = new ArrayList<>(serverList.size());
        for (Server server : serverList) {
            String serverGroupKey = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("talrevex.service.group.key");
            String targetNodeIp = ((DiscoveryEnabledServer) server).getInstanceInfo().getIPAddr();
            // A server can go into both lists: with a blank request key, a server without group
            // metadata matches here because both sides normalize to the empty string.
            if (groupKeyEquals(currentServiceGroupKey, serverGroupKey,targetNodeIp)) {
                havePriorityList.add(server);
            }
            if (StringUtils.isBlank(serverGroupKey)) {
                noGroupKeyServerList.add(server);
            }
        }

        if (!havePriorityList.isEmpty()) {
            return havePriorityList;
        }

        // 不为空才去做磨平筛选
        if (StringUtils.isNotBlank(currentServiceGroupKey) && !noGroupKeyServerList.isEmpty()) {
            return noGroupKeyServerList;
        }

        // Reached e.g. for request "a" when every server carries some other group, so no server is
        // dropped.
        return serverList;
    }

    /**
     * Blank keys (null, empty or whitespace) become "" so they compare equal to each other.
     */
    private boolean groupKeyEquals(String requestGroupKey, String serverGroupKey,String targetNodeIp) {
        if (StringUtils.isBlank(requestGroupKey)) {
            requestGroupKey = "";
        }
        if (StringUtils.isBlank(serverGroupKey)) {
            serverGroupKey = "";
        }
        if(StringUtils.equals(requestGroupKey, serverGroupKey)){
            return true;
        }



        /**
         * 以下都是针对ip筛选机器的特殊处理逻辑
         */
        if(requestGroupKey.startsWith("dev_ip_")){
            String ipFromRequest = requestGroupKey.substring("dev_ip_".length());
            return ipFromRequest.equals(targetNodeIp);
        }
        return false;
    }
}
