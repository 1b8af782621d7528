/*
 * Narrows a server list to instances on the same host or subnet as this process. It applies only
 * when the affinity property is enabled and every server is discovery-backed. Two IPs match when
 * they are equal or share everything before their last dot. If nothing matches, the input list is
 * returned unchanged, so the filter never empties a non-empty list. Its @Order puts it near the
 * end when filters are sorted by order.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.utils.NetUtils;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 优先选择同ip或同k8s-pod网段的服务器，没有则返回全部
 */
@Order(Ordered.LOWEST_PRECEDENCE - 10)
public class IpAffinityServerListFilter implements RibbonServerListFilter {

    /**
     * Defaults to false, so the filter passes lists through untouched unless the property is set.
     */
    @Value("${talrevex.ribbon.loadbalance.ip.affinity.enabled:false}")
    private boolean ipAffinityEnabled;

    @Override
    public List<Server> filter(List<Server> serverList, Object key) {
        if(!ipAffinityEnabled || serverList.isEmpty()) {
            return serverList;
        }
        // All or nothing: one server without instance info disables affinity for the whole list,
        // because the remote IP comes only from instance info.
        for (Server s : serverList) {
            if(!(s instanceof DiscoveryEnabledServer)) {
                return serverList;
            }
        }

        String localIp = NetUtils.getLocalIp();
        List<Server> filteredList = new ArrayList<>();
        for (Server server : serverList) {
            String remoteIp = ((DiscoveryEnabledServer) server).getInstanceInfo().getIPAddr();
            if(isSameIpOrPod(localIp, remoteIp)) {
                filteredList.add(server);
            }
        }

        return filteredList.isEmpty() ? serverList : filteredList;
    }

    private boolean isSameIpOrPod(String localIp, String remoteIp) {
        if(localIp.equals(remoteIp)) {
            return true;
        }

        int l1 = localIp.lastIndexOf('.');
        int l2 = remoteIp.lastIndexOf('.');

        if(l1 == -1 || l2 == -1) {
            return false;
        }
        if(l1 == l2 && localIp.substring(0, l1).equals(remoteIp.substring(0, l2))) {
            return true;
        }
        return false;
    }

}
