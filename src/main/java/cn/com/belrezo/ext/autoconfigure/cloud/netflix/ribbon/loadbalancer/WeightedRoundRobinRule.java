/*
 * Weighted round robin driven by one static counter shared by every instance of this rule. The
 * counter is seeded randomly, so separate processes do not start on the same server. When weights
 * differ, the counter modulo the total weight picks a slot in the cumulative weights. When weights
 * are all equal, or the total is zero, it rotates by plain modulo over the list length.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.ribbon.loadbalancer;

import cn.com.talrevex.boot.concurrent.AtomicPositiveInteger;
import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.List;

import org.apache.commons.lang3.RandomUtils;

public class WeightedRoundRobinRule extends FilterBasedRule {
	private static final AtomicPositiveInteger nextIndex = new AtomicPositiveInteger(RandomUtils.nextInt(0, Integer.MAX_VALUE));

	public WeightedRoundRobinRule(ILoadBalancer lb, List<RibbonServerListFilter> serverListFilters) {
		super(serverListFilters);
		setLoadBalancer(lb);
	}

	@Override
	protected Server chooseFromServers(List<Server> servers, ILoadBalancer lb, Object key) {
		Server server = null;
		int count = 0;
		// At most ten attempts, fewer for short lists. The inner selector returns null only for an
		// empty list, so a non-empty list succeeds on the first try.
		int maxFindTimes = Math.min(10, servers.size() + 1);
		while (server == null && count++ < maxFindTimes) {
			server = chooseRoundRobinWithTimeBasedWeight(servers);
			if (server != null) {
				return server;
			}
			Thread.yield();
		}

		// After failing tries count ends at maxFindTimes + 1, so this warns only when there were
		// at least ten tries, that is eight or more servers.
		if (count >= 10) {
			log.warn("No available alive servers after 10 tries from load balancer: " + lb);
		}
		return server;
	}


	private Server chooseRoundRobinWithTimeBasedWeight(List<Server> eligible) {
		int length = eligible.size();
		if (length == 0) {
			return null;
		}
		int totalWeight = 0;
		boolean sameWeight = true;
		int[] weights = new int[length];
		for (int i = 0; i < length; i++) {
			int weight = getTimeBasedWeight(eligible.get(i));
			weights[i] = weight;
			totalWeight += weight;
			if(sameWeight && i > 0
				&& weight != weights[i-1]) {
				sameWeight = false;
			}
		}

		if (totalWeight > 0 && !sameWeight) {
			// Example: weights [100, 20, 50] total 170; a counter of 1300 gives offset 110, which
			// is 10 after the first server and -10 after the second, so index 1 is chosen.
			int offset = nextIndex.getAndIncrement() % totalWeight;
			for (int i = 0; i < length; i++) {
				offset -= weights[i];
				if (offset < 0) {
					return eligible.get(i);
				}
			}
		}

		// Also reached when every weight is zero, so zero-weight servers are then chosen in turn.
		return eligible.get(nextIndex.getAndIncrement() % length);
	}
}
