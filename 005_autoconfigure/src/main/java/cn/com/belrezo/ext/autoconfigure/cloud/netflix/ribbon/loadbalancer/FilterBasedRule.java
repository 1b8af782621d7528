/*
 * Base for load-balancing rules that pick a server in three steps. ZoneAvoidanceRule's predicate
 * first trims the reachable servers, then each RibbonServerListFilter narrows the result in list
 * order, and the subclass's chooseFromServers makes the final pick. When nothing is left, the pick
 * falls back to every server the load balancer knows, reachable or not. Subclasses can use
 * getTimeBasedWeight to read a per-server weight from Eureka metadata that ramps up while an
 * instance warms up.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.wolf.utils.NumberUtils;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 独自拥有ZoneAvoidanceRule的Filter过滤功能
 * 处理逻辑：
 * 1，增加Ribbon的Filter机制
 * 2，当筛选出的候选列表为空时，不取正常的候选列表，而是直接取所有的Servers
 *
 */
public abstract class FilterBasedRule extends ZoneAvoidanceRule {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private List<RibbonServerListFilter> serverListFilters;

    public FilterBasedRule(List<RibbonServerListFilter> serverListFilters) {
        this.serverListFilters = serverListFilters;
    }

    @Override
    public Server choose(Object key) {
        ILoadBalancer lb = getLoadBalancer();
        if (lb == null) {
            log.warn("no load balancer");
            return null;
        }

        List<Server> servers = getPredicate().getEligibleServers(lb.getReachableServers(), key);
        if(this.serverListFilters != null){
            for(RibbonServerListFilter filter : serverListFilters){
                // Each filter receives the previous filter's output, so the list order decides
                // which narrowing applies first.
                servers = filter.filter(servers, key);
            }
        }
        if(servers.isEmpty()){
            log.info("No available alive server from lb.getReachableServers(), failback to lb.getAllServers()");
            // The fallback list is not run through the predicate or the filters again, so group
            // restrictions do not apply to it.
            servers = lb.getAllServers();
        }
        Server server =chooseFromServers(servers, getLoadBalancer(), key);

        // 增加PerfTest提醒
        if(server != null && server instanceof DiscoveryEnabledServer){
            DiscoveryEnabledServer discoveryServer = ((DiscoveryEnabledServer) server);
            String isPerfTestSupportted = discoveryServer.getInstanceInfo().getMetadata().get("isPerfTestSupportted");
            // Requests flagged as perf-test traffic are refused, by throwing instead of returning
            // the server, when its metadata lacks isPerfTestSupportted=1.
            if(!"1".equals(isPerfTestSupportted) && InternalPerfTestContext.isCurrentInPerfTestMode()){
                throw new IllegalStateException("识别到当前请求是压测流量，但是调用的服务不支持性能压测，放弃本次请求，请通知该服务负责人加入spring-boot-starter-perftest依赖；" +
                        "尝试调用的服务端：" + discoveryServer.getInstanceInfo().getVIPAddress() + ",ip:" + discoveryServer.getInstanceInfo().getIPAddr() + ",port:" + discoveryServer.getInstanceInfo().getPort());
            }
        }
        return server;
    }


    protected abstract Server chooseFromServers(List<Server> serverCandidateList, ILoadBalancer lb, Object key);


    /**
     * Starts from the metadata weight (default 100, negatives clamped to 0). A weight above zero
     * is then scaled down while the server is younger than its warm-up period. Servers without
     * Eureka metadata keep 100.
     */
    protected int getTimeBasedWeight(Server server){
        int weight = 100;
        if(server instanceof DiscoveryEnabledServer){
            String weightStr = ((DiscoveryEnabledServer)server).getInstanceInfo().getMetadata().get("weight");
            weight = NumberUtils.parseInt(weightStr,100);
            weight = Math.max(weight,0);
        }

        if(weight > 0){
            long timestamp = 0L;
            int warmUpTimeMillis = 5*60*1000;

            if(server instanceof DiscoveryEnabledServer){
                String tsStr = ((DiscoveryEnabledServer)server).getInstanceInfo().getMetadata().get("serverStartUpTime");
                timestamp = NumberUtils.parseLong(tsStr,0L);
                timestamp = Math.max(timestamp,0L);
                String wuStr = ((DiscoveryEnabledServer)server).getInstanceInfo().getMetadata().get("talrevex.warmup.timemillis");
                warmUpTimeMillis = NumberUtils.parseInt(wuStr,5*60*1000);
                // The warm-up period defaults to five minutes and is never shorter than one
                // minute.
                warmUpTimeMillis = Math.max(warmUpTimeMillis,1*60*1000);
            }

            // A missing or unparsable start time leaves the weight untouched; a start time at or
            // after the current time gives weight 1.
            if(timestamp > 0){
                long uptime = System.currentTimeMillis() - timestamp;
                if (uptime <= 0) {
                    weight = 1;
                } else if (uptime > 0 && uptime < warmUpTimeMillis) {
                    // The int cast cannot overflow here, because uptime is below warmUpTimeMillis,
                    // which is itself an int.
                    weight = calculateWarmupWeight((int) uptime,warmUpTimeMillis,weight);
                }
            }
        }
        return weight;
    }

    private int calculateWarmupWeight(int uptime,int warmup ,int weight){
        // Scales linearly with uptime. With a warm-up of 300000 ms and weight 100, each 3000 ms of
        // uptime adds one, so 60000 ms gives 20. The result is clamped to 1..weight.
        int ww = (int) ( uptime / ((float) warmup / weight));
        // Make sure we get a weight between 1 and weight
        return ww < 1 ? 1 : (ww > weight ? weight : ww);
    }

}
