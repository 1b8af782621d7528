package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 加权随机：按预热后的权重随机选择服务器，权重都相同（或总权重为0）时等概率随机。
 */
public class WeightedRandomRule extends FilterBasedRule {

    public WeightedRandomRule(ILoadBalancer lb, List<RibbonServerListFilter> serverListFilters) {
        super(serverListFilters);
        setLoadBalancer(lb);
    }

    @Override
    protected Server chooseFromServers(List<Server> servers, ILoadBalancer lb, Object key) {
        // An empty list yields null.
        int length = servers.size();
        if (length == 0) {
            return null;
        }
        int totalWeight = 0;
        boolean sameWeight = true;
        int[] weights = new int[length];
        // Weights are read once per call, so the total and the walk below use the same time-based
        // values.
        for (int i = 0; i < length; i++) {
            weights[i] = getTimeBasedWeight(servers.get(i));
            totalWeight += weights[i];
            if (sameWeight && i > 0 && weights[i] != weights[i - 1]) {
                sameWeight = false;
            }
        }
        if (totalWeight > 0 && !sameWeight) {
            // Weights [100, 20] give nextInt(120). Values 0-99 pick the first server and 100-119
            // the second, a 5:1 ratio.
            int offset = ThreadLocalRandom.current().nextInt(totalWeight);
            for (int i = 0; i < length; i++) {
                offset -= weights[i];
                if (offset < 0) {
                    return servers.get(i);
                }
            }
        }
        // Equal weights or a total of 0 give a uniform pick.
        return servers.get(ThreadLocalRandom.current().nextInt(length));
    }
}
