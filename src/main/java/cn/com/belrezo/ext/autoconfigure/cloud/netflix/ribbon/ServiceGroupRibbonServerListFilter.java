/*
 * Narrows a Ribbon server list to the instances that match the current request's service group.
 * The group key comes from the "_talrevexServiceGroupKey" entry of a Map load balancer key, or
 * else from ServiceGroupContext. Servers matching that key win first. Failing that, ungrouped
 * servers flagged run.in.docker are chosen, and otherwise the full list is returned. Lists with
 * any server that is not a DiscoveryEnabledServer pass through untouched, since only those carry
 * the metadata read here.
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
 * 基于灰度发布功能的客户端负载均衡节点过滤器
 */
@Order(-1)
public class ServiceGroupRibbonServerListFilter implements RibbonServerListFilter {

    @Override
    public List<Server> filter(List<Server> serverList, Object loadBalancerKey) {
        // 空列表不用处理
        if (CollectionUtils.isEmpty(serverList)) {
            return serverList;
        }

        //不是Eureka Server类型不过滤
        for (Server s : serverList) {
            // A single non-discovery server makes the whole list skip filtering, which keeps the
            // unchecked casts in the loop below safe from ClassCastException.
            if (!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }

        String currentServiceGroupKey = null;
        // 获取当前请求的版本信息
        if (loadBalancerKey != null && loadBalancerKey instanceof Map) {
            Map<String, Object> loadBalancerInfo = (Map<String, Object>) loadBalancerKey;
            // The value is cast to String, so a non-String value under this key throws instead of
            // falling back.
            currentServiceGroupKey = (String) loadBalancerInfo.get("_talrevexServiceGroupKey");
        }

        if (StringUtils.isBlank(currentServiceGroupKey)) {
            currentServiceGroupKey = ServiceGroupContext.getCurrentGroupKey();
        }


        List<Server> havePriorityList = new ArrayList<Server>(serverList.size());
        List<Server> noGroupKeyServerList = new ArrayList<Server>(serverList.size());

        // 找到优先级实例
        for (Server s : serverList) {
            String serverGroupKey = ((DiscoveryEnabledServer) s).getInstanceInfo().getMetadata().get("talrevex.service.group.key");
            String runInDocker = ((DiscoveryEnabledServer) s).getInstanceInfo().getMetadata().get("run.in.docker");
            String targetNodeIp = ((DiscoveryEnabledServer) s).getInstanceInfo().getIPAddr();
            if (isPriorityGroup(currentServiceGroupKey, serverGroupKey, targetNodeIp)) {
                havePriorityList.add(s);
            }
            // One server can land in both lists, for instance an IP match that has no group key
            // and is flagged for docker.
            if (isNoGroup(serverGroupKey, runInDocker)) {
                noGroupKeyServerList.add(s);
            }
        }


        // 如果有开发IP或分组key对应的实例，只在这些实例中选择
        if (!havePriorityList.isEmpty()) {
            return havePriorityList;
        }

        // 如果没有开发IP或分组key对应的实例，在没有group.key的生产节点中选择
        if (!noGroupKeyServerList.isEmpty()) {
            return noGroupKeyServerList;
        }

        // 都没有时选择全部节点
        return serverList;
    }

    /*判断是否优先级分组*/
    private boolean isPriorityGroup(String requestGroupKey, String serverGroupKey, String targetNodeIp) {
        // With no request key nothing is prioritised, so the ungrouped docker servers are chosen
        // when any exist.
        if (StringUtils.isBlank(requestGroupKey)) {
            return false;
        }

        //优先匹配ip分组（开发专用）
        if (requestGroupKey.startsWith("dev_ip_")){
            //解析ip
            String ipFromRequest = requestGroupKey.substring("dev_ip_".length());
            //判断是否一致
            return ipFromRequest.equals(targetNodeIp);
        }

        // A non-IP request key never matches a server that has no group key.
        if (StringUtils.isBlank(serverGroupKey)) {
            return false;
        }

        /*是否匹配group*/
        return StringUtils.equals(requestGroupKey, serverGroupKey);
    }

    /*判断是否没有group*/
    private boolean isNoGroup(String serverGroupKey, String runInDocker) {
        /*是不是生产*/
        return StringUtils.isBlank(serverGroupKey) && "true".equals(runInDocker);
    }

}
