/*
 * Narrows a list of Eureka-discovered servers to the caller's service group. The group key comes
 * from the load-balancer key map, or else from ServiceGroupContext, and each server's key is read
 * from its instance metadata. Matching servers win first. If the request has a key and nothing
 * matches, servers with no group key come next, and otherwise the list comes back unchanged. A
 * list holding any server that is not a DiscoveryEnabledServer is never filtered.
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
 *
 * Ribbon的分组消费
 * 该过滤器仅过滤EurekaServer
 *
 */
@Order(-1)
public class ServiceGroupRibbonServerListFilter implements RibbonServerListFilter {

    @Override
    public List<Server> filter(List<Server> serverList, Object loadBalancerKey) {
        // Empty or null lists are returned as they are, so a null input stays null.
        if(CollectionUtils.isEmpty(serverList)){
            return serverList;
        }

        for ( Server s : serverList){
            if(!(s instanceof  DiscoveryEnabledServer)){
                //如果列表中有一个不是EurekaServer的Server，直接返回，不进行筛选
                return serverList;
            }
        }

        String currentServiceGroupKey = null;
        // A key passed inside a Map takes precedence; a blank or missing entry falls through to
        // the thread-bound context below.
        if(loadBalancerKey != null && loadBalancerKey instanceof Map) {
            Map<String,Object> loadBalancerInfo = (Map<String, Object>) loadBalancerKey;
            currentServiceGroupKey = (String)loadBalancerInfo.get("_talrevexServiceGroupKey");
        }
        if(StringUtils.isBlank(currentServiceGroupKey)){
            currentServiceGroupKey = ServiceGroupContext.getCurrentGroupKey();
        }

        List<Server> noGroupKeyServerList = new ArrayList<>();
        List<Server> havePriorityList = new ArrayList<>();

        for (Server server : serverList) {
            String serverGroupKey = ((DiscoveryEnabledServer)server).getInstanceInfo().getMetadata().get("talrevex.service.group.key");
            String targetNodeIp = ((DiscoveryEnabledServer)server).getInstanceInfo().getIPAddr();

            // With a blank request key, servers with a blank group key count as matches, so
            // ungrouped requests prefer ungrouped servers.
            if (groupKeyEquals(currentServiceGroupKey,serverGroupKey,targetNodeIp)) {
                havePriorityList.add(server);
            }
            // 白名单Key，任何环境都允许访问
            if (StringUtils.isBlank(serverGroupKey)) {
                // A server can land in both lists, since an unkeyed server also matches a blank
                // request key.
                noGroupKeyServerList.add(server);
            }
        }

        // 有分组访问情况下，有匹配Servers，以进行分组Server的访问
        if(!havePriorityList.isEmpty()){
            return havePriorityList;
        }
        // 有分组访问情况下，无匹配Server，且有无分组Key的Servers，则继续进行无Group的Servers访问
        else if(StringUtils.isNotBlank(currentServiceGroupKey) && !noGroupKeyServerList.isEmpty()){
            return noGroupKeyServerList;
        }
        // 无分组访问情况下，直接返回
        // 有分组访问情况下，无匹配Server列表，且无无分组的Servers，直接返回
        else{
            // Returning the full list keeps the request routable instead of leaving no candidates.
            return serverList;
        }
    }

    /**
     * Blank keys on either side become empty strings, so two blanks compare equal. A request key
     * made of dev_ip_ followed by an address matches any server whose IP string equals that
     * address, whatever its group key.
     */
    private boolean groupKeyEquals(String requestGroupKey, String serverGroupKey, String targetNodeIp){
        if (StringUtils.isBlank(requestGroupKey)) {
            requestGroupKey = "";
        }

        if (StringUtils.isBlank(serverGroupKey)) {
            serverGroupKey = "";
        }

        if(StringUtils.equals(requestGroupKey, serverGroupKey)){
            return true;
        }

        if(requestGroupKey.startsWith("dev_ip_")){
            String ipFromRequest = requestGroupKey.substring("dev_ip_".length());
            return ipFromRequest.equals(targetNodeIp);
        }
        return false;
    }
}
