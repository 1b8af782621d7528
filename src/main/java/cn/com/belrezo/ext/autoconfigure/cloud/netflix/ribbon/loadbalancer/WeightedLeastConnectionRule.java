/*
 * Weighted least-connection choice. For each candidate it reads the time-based weight and the live
 * active-request count from the load balancer's stats, then picks the server with the smallest
 * count-to-weight ratio. The load balancer must be an AbstractLoadBalancer for the stats lookup.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.loadbalancer.AbstractLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerStats;

import java.util.List;

public class WeightedLeastConnectionRule extends FilterBasedRule {

    public WeightedLeastConnectionRule(ILoadBalancer lb, List<RibbonServerListFilter> serverListFilters) {
        super(serverListFilters);
        setLoadBalancer(lb);
    }

    @Override
    protected Server chooseFromServers(List<Server> servers, ILoadBalancer lb, Object key) {
        // 加权最小连接数算法：选择 activeRequestCount / weight 最小的服务器
        int n = servers.size();
        if (n == 0) {//集群0台服务器，返回null
            return null;
        }

        //先全部计算需要的数目
        int[] weight = new int[servers.size()];
        int[] activeRequestCount = new int[servers.size()];

        // A ClassCastException results if the balancer is not an AbstractLoadBalancer.
        AbstractLoadBalancer nlb = (AbstractLoadBalancer) lb;
        LoadBalancerStats stats = nlb.getLoadBalancerStats();

        for (int i = 0; i < weight.length; i++) {
            Server s = servers.get(i);
            weight[i] = getTimeBasedWeight(s);
            ServerStats stat = stats.getSingleServerStat(s);
            activeRequestCount[i] = stat.getActiveRequestsCount();
        }

        // The outer loop only locates the first server with a positive weight and returns from
        // that iteration; it returns null if every weight is zero.
        for (int m = 0; m < n; m++) {
            if (weight[m] <= 0) {
                continue;
            }
            int choosedIndex = m;
            for (int i = m + 1; i < n; i++) {
                // activeRequestCount[choosedIndex] / weight[choosedIndex] > activeRequestCount[i] / weight[i] 乘法避免出错
                if (activeRequestCount[choosedIndex] * weight[i] > activeRequestCount[i] * weight[choosedIndex]) {
                    choosedIndex = i;
                }
            }
            return servers.get(choosedIndex);
        }

        return null;
    }

}
