/*
 * Selects a server in two stages on top of zone avoidance. choose narrows the reachable servers
 * with the inherited zone-avoidance predicate and passes the result through each filter in list
 * order. If nothing survives, it falls back to every server the load balancer knows, then hands
 * the list to the subclass's chooseFromServers. getTimeBasedWeight turns instance metadata into a
 * weight that subclasses use, ramping it up linearly while a freshly started server warms up. The
 * filter list is copied once at construction, and a null list means no filtering.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.wolf.utils.NumberUtils;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FilterBasedRule extends ZoneAvoidanceRule {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private List<RibbonServerListFilter> serverListFilters;

    public FilterBasedRule(List<RibbonServerListFilter> serverListFilters) {
        if (serverListFilters != null) {
            // Copied so that later changes to the caller's list do not alter the filter chain of
            // an existing rule.
            this.serverListFilters = new ArrayList<>(serverListFilters);
        }
    }

    @Override
    public Server choose(Object key) {
        ILoadBalancer lb = getLoadBalancer();
        if (lb == null) {
            log.warn("no load balancer");
            return null;
        }

        List<Server> servers = this.getPredicate().getEligibleServers(lb.getReachableServers(), key);
        if (serverListFilters != null) {

            for (RibbonServerListFilter filter : serverListFilters) {
                // Each filter receives the previous filter's output, so list order decides
                // precedence; a filter that returns an empty list triggers the fallback below.
                servers = filter.filter(servers, key);
            }
        }
        if(servers.isEmpty())//如果筛选过后连一个可用的也没，就把全部的集群给到choose
        {
            log.info("No available alive server from lb.getReachableServers(), failback to lb.getAllServers()");
            // The fallback list bypasses both the predicate and the filters, so unreachable
            // servers can be chosen here.
            servers = lb.getAllServers();
        }

        // CollectionUtils.isEmpty also treats a null list from getAllServers as empty, so the rule
        // returns null instead of failing.
        if (CollectionUtils.isEmpty(servers)) {
            return null;
        }

        Server server = chooseFromServers(servers, getLoadBalancer(), key);
        // Only discovery-backed servers carry metadata, so other server types skip the check and
        // are returned unchanged.
        if (server != null && server instanceof DiscoveryEnabledServer){
            DiscoveryEnabledServer discoveryServer = (DiscoveryEnabledServer) server;
            String isPerfTestSupportted = discoveryServer.getInstanceInfo().getMetadata().get("isPerfTestSupportted");
            // The request is refused only when the calling thread is in perf-test mode and the
            // instance's isPerfTestSupportted metadata is anything but "1", including missing.
            if (!"1".equals(isPerfTestSupportted) && InternalPerfTestContext.isCurrentInPerfTestMode()){
                throw new IllegalStateException("识别到当前请求是压测流量，但是调用的服务不支持性能压测，放弃本次请求，请通知该服务负责人加入spring-boot-starter-perftest依赖；尝试调用的服务端："
                        + discoveryServer.getInstanceInfo().getVIPAddress() + ",ip:" + discoveryServer.getInstanceInfo().getIPAddr() + ",port:" + discoveryServer.getInstanceInfo().getPort());
            }
        }

        return server;
    }

    protected abstract Server chooseFromServers(List<Server> servers, ILoadBalancer lb, Object key);

    /**
     * Starts from metadata "weight" (default 100, negatives clamped to 0). A zero weight is
     * returned as is and skips warm-up. A start time in the future gives 1, and an uptime at or
     * past the warm-up window keeps the full weight. An uptime of Integer.MAX_VALUE or more also
     * keeps the full weight, which keeps the int cast below in range. Example: weight 100, warm-up
     * 300000 ms, uptime 60000 ms gives 20.
     */
    protected int getTimeBasedWeight(Server server) {
        // detail weight
        int weight = 100;
        if (server instanceof DiscoveryEnabledServer) {
            String weightStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("weight");
            weight = NumberUtils.parseInt(weightStr, 100);
            weight = Math.max(weight, 0);// weight >= 0
        }
        if (weight > 0) {
            // time base weight
            long timestamp = 0;
            int warmUpTimeMillis = 5 * 60 * 1000;
            // For servers that are not discovery-backed the timestamp stays 0, so they always get
            // the full weight of 100.
            if (server instanceof DiscoveryEnabledServer) {
                String tsStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("serverStartUpTime");
                timestamp = NumberUtils.parseLong(tsStr, 0);
                timestamp = Math.max(timestamp, 0);
                String wuStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("talrevex.warmup.timemillis");
                warmUpTimeMillis = NumberUtils.parseInt(wuStr, 5 * 60 * 1000);
                // A warm-up of 0 makes the uptime < warmUpTimeMillis test false for any positive
                // uptime, which disables ramping.
                warmUpTimeMillis = Math.max(warmUpTimeMillis, 0);// warmUpTimeMillis >= 0
            }
            if (timestamp > 0) {
                long uptime = System.currentTimeMillis() - timestamp;
                if (uptime < Integer.MAX_VALUE) {
                    if (uptime <= 0) {
                        weight = 1;
                    } else if (uptime > 0 && uptime < warmUpTimeMillis) {
                        weight = calculateWarmupWeight((int) uptime, warmUpTimeMillis, weight);
                    }
                }
            }
        }
        return weight;
    }

    /**
     * Scales weight by uptime/warmup in float, then clamps to the range 1..weight. Example: uptime
     * 1000, warmup 300000, weight 100 gives 1000 / 3000 = 0.33, truncated to 0 and raised to 1.
     */
    private int calculateWarmupWeight(int uptime, int warmup, int weight) {
        int ww = (int) ((float) uptime / ((float) warmup / (float) weight));
        if (ww < 1) {
            return 1;
        }

        return (ww > weight) ? weight : ww;
    }
}
