/*
 * Narrows a Ribbon server list by service group. Each server's group key is read from its Eureka
 * instance metadata under the key constant defined in DiscoveryMetadataAutoConfiguration. Servers
 * whose key matches the caller's current group key win. If none match, servers with no group key
 * are returned. If neither set has members, the list passes through unchanged. The filter only
 * acts when every server is a DiscoveryEnabledServer.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.DiscoveryMetadataAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupUtils;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.Order;

@Order(-1)
public class ServiceGroupRibbonServerListFilter implements RibbonServerListFilter {

    @Override
    public List<Server> filter(List<Server> serverList, Object loadBalancerKey) {
        // not empty
        if (CollectionUtils.isEmpty(serverList)) {
            // A null or empty list is handed back as is, so null stays null.
            return serverList;
        }

        // check instance type
        for (Server s : serverList) {
            // A single server without discovery metadata makes the whole list pass through
            // unfiltered, because the lookup below needs the DiscoveryEnabledServer cast for every
            // server.
            if (!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }

        String currentServiceGroupKey = ServiceGroupUtils.getCurrentGroupKey();
        List<Server> havePriorityList = new ArrayList<>(serverList.size());
        List<Server> noGroupKeyServerList = new ArrayList<>(serverList.size());
        for (Server server : serverList) {
            String serverGroupKey = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get(DiscoveryMetadataAutoConfiguration.TALREVEX_SERVICE_GROUP_KEY);
            // A server lands in at most one of the two lists: a match needs a non-blank server
            // key, and the no-group list takes only blank keys.
            if (isPriorityGroup(currentServiceGroupKey, serverGroupKey)) {
                havePriorityList.add(server);
            }
            if (isNoGroup(serverGroupKey)) {
                noGroupKeyServerList.add(server);
            }
        }
        // Example with servers keyed a, b and none: current key "a" returns [a], and current key
        // "c" returns [none]. If every server is keyed b and the current key is c, both lists stay
        // empty and the full list is returned.
        if (!havePriorityList.isEmpty()) {
            return havePriorityList;
        }
        if (!noGroupKeyServerList.isEmpty()) {
            return noGroupKeyServerList;
        }
        return serverList;
    }

    private boolean isPriorityGroup(String requestGroupKey, String serverGroupKey) {
        // A blank current key never matches, so a caller with no group falls through to the
        // ungrouped servers.
        if (StringUtils.isBlank(requestGroupKey) || StringUtils.isBlank(serverGroupKey)) {
            return false;
        }
        return StringUtils.equals(requestGroupKey, serverGroupKey);
    }

    private boolean isNoGroup(String serverGroupKey) {
        return StringUtils.isBlank(serverGroupKey);
    }

}
