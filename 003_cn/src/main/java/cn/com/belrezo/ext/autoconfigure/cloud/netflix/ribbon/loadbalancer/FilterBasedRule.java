/*
 * Picks a server for a Ribbon load balancer. It narrows the reachable servers with the
 * zone-avoidance predicate, then passes the result through each configured list filter in turn. If
 * nothing is left, it falls back to all of the balancer's servers, and it hands the final list to
 * the subclass's chooseFromServers. getTimeBasedWeight gives subclasses a per-server weight read
 * from discovery metadata, which grows during a warm-up period after the instance starts.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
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

	protected Logger log = LoggerFactory.getLogger(getClass());

	private List<RibbonServerListFilter> serverListFilters;

	/**
	 * The list is copied, so later changes to the caller's list don't change the rule; a null
	 * argument leaves the field null, and choose then applies no filters.
	 */
	public FilterBasedRule(List<RibbonServerListFilter> serverListFilters) {
		if (serverListFilters != null) {
			this.serverListFilters = new ArrayList<RibbonServerListFilter>(serverListFilters);
		}
	}

	@Override
	public Server choose(Object key) {
		ILoadBalancer lb = getLoadBalancer();
		if (lb == null) {
			log.warn("no load balancer");
			return null;
		}

		List<Server> servers = getPredicate().getEligibleServers(lb.getReachableServers(), key);
		if (serverListFilters != null) {
			// Filters run in list order and each receives the previous filter's output, so their
			// order changes the result.
			for (RibbonServerListFilter filter : serverListFilters) {
				servers = filter.filter(servers, key);
			}
		}

		// The fallback list skips both the predicate and the filters; if it is also null or empty,
		// choose returns null.
		if (servers.isEmpty()) {
			log.info("No available alive server from lb.getReachableServers(), failback to lb.getAllServers()");
			servers = lb.getAllServers();
		}
		if (CollectionUtils.isEmpty(servers)) {
			return null;
		}

		return chooseFromServers(servers, getLoadBalancer(), key);
	}

	protected abstract Server chooseFromServers(List<Server> servers, ILoadBalancer lb, Object key);

	/**
	 * 返回当前服务权重，默认取元数据中的weight值（缺省100）
	 * 
	 * @return <br>
	 *         返回0： 表示元数据中权重配置为0 <br>
	 *         冷启动期间按启动时长逐步提升权重，最小为1
	 */
	protected int getTimeBasedWeight(Server server) {
		// Non-discovery servers keep 100 and skip the warm-up lookup; a negative metadata weight
		// becomes 0, which skips warm-up and is returned as 0.
		int wi = 100;
		if (server instanceof DiscoveryEnabledServer) {
			String weightStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("weight");
			wi = NumberUtils.parseInt(weightStr, 100);
			wi = Math.max(wi, 0);
		}

		if (wi > 0) {
			// 冷启动
			long timestamp = 0;
			// 缺省warmup 是5分钟
			int warmUpTimeMillis = 300000;
			if (server instanceof DiscoveryEnabledServer) {
				String tsStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("serverStartUpTime");
				// 获取该实例启动时的时间， 并且设置为冷启动 warmUp
				timestamp = NumberUtils.parseLong(tsStr, 0);
				timestamp = Math.max(timestamp, 0);
				String wuStr = ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata().get("talrevex.warmup.timemillis");
				warmUpTimeMillis = NumberUtils.parseInt(wuStr, 300000);
				warmUpTimeMillis = Math.max(warmUpTimeMillis, 0);
			}

			if (timestamp > 0) {
				long currentTimestamp = System.currentTimeMillis();
				long uptime = currentTimestamp - timestamp;

				// An uptime of Integer.MAX_VALUE ms (about 24.8 days) or more keeps the full
				// weight and keeps the int cast below in range; an uptime of 0 or less, meaning a
				// start time at or after now, gives 1.
				if (uptime < Integer.MAX_VALUE) {
					if (uptime <= 0) {
						wi = 1;
					} else if (uptime < warmUpTimeMillis) {
						// With weight 100 and the default 300000 ms warm-up, 150000 ms of uptime
						// gives 100^0.5 = 10, and 30000 ms gives 100^0.1 ≈ 1.58, truncated to 1.
						wi = calculateWarmupWeight((int) uptime, warmUpTimeMillis, wi);
					}
				}
			}
		}
		return wi;
	}

	/**
	 * 根据冷启动时间， 及总权重，获取冷启动权重
	 */
	private int calculateWarmupWeight(int uptime, int warmup, int weight) {
		// 权重按 weight 的 (uptime / warmup) 次方增长
		int ww = (int) Math.pow(weight, ((double) uptime) / ((double) warmup));
		// 最小应保留 1
		if (ww < 1) {
			return 1;
		}
		return Math.min(ww, weight);
	}
}
