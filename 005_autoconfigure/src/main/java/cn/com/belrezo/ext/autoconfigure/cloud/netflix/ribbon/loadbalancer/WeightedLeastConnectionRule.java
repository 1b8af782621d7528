/*
 * Picks the server with the fewest active requests per unit of weight, using Ribbon's per-server
 * stats and the warm-up-aware weights from FilterBasedRule.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerStats;

import java.util.List;

/**
 * 指定权重的最少连接选择规则
 *
 *
 */
public class WeightedLeastConnectionRule extends FilterBasedRule {

    public WeightedLeastConnectionRule(ILoadBalancer lb, List<RibbonServerListFilter> serverListFilters) {
        super(serverListFilters);
        // The rule needs its load balancer set before choose can pick anything; with none, choose
        // returns null.
        setLoadBalancer(lb);
    }

    @Override
    protected Server chooseFromServers(List<Server> servers, ILoadBalancer lb, Object key) {

        int n = servers.size();
        if(0 == n){
            return null;
        }

        int[] weight = new int[servers.size()];
        int[] activeRequestCount = new int[servers.size()];

        // The cast is needed because only AbstractLoadBalancer exposes the LoadBalancerStats that
        // hold active-request counts.
        AbstractLoadBalancer nlb = (AbstractLoadBalancer)lb;
        LoadBalancerStats stats = nlb.getLoadBalancerStats();

        for(int i=0;i<weight.length;i++){
            Server s = servers.get(i);
            weight[i] = getTimeBasedWeight(s);
            ServerStats stat = stats.getSingleServerStat(s);
            activeRequestCount[i] = stat.getActiveRequestsCount();
        }

        // The outer loop only skips leading zero-weight servers. It returns after scanning from
        // the first positive-weight server, or returns null when every weight is zero.
        for(int m=0;m<n;){
            if(weight[m] <= 0){
                m++;
                continue;
            }

            int choosedIndex = m;
            for(int i=m+1;i<n;i++){
                // Compares active/weight ratios by cross-multiplying instead of dividing. With the
                // current pick at 4 requests and weight 100 and a candidate at 1 request and
                // weight 50, 4*50=200 > 1*100=100, so the candidate wins. Ties keep the earlier
                // server.
                if(activeRequestCount[choosedIndex] * weight[i] > activeRequestCount[i] * weight[choosedIndex]){
                    choosedIndex = i;
                }
            }

            return servers.get(choosedIndex);
        }

        return null;
    }
}
