/*
 * Trims a Ribbon server list so requests avoid instances that currently hold many leased HTTP
 * connections, but only while talrevex.ribbon.loadbalance.type equals "leastactive". At injection,
 * setHttpClient walks private fields of the HttpClient to reach the connection pool's per-route
 * map and keeps a reference to it. filter() then looks up each server's route in that map, reads
 * its leased count, and drops servers above both the average and five. The property is reread on
 * each EnvironmentChangeEvent, so the policy can be switched at runtime.
 */
package org.apache.http.pool;

import cn.com.talrevex.boot.netflix.ribbon.RibbonServerListFilter;
import cn.com.talrevex.boot.utils.AopTargetUtils;

import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * tips:这里的key值'talrevex.ribbon.loadbalance.type'当你设置为leastactive 时会使用LeastActive负载均衡策略
 */
@Component
public class LeastActiveServerListFilter implements RibbonServerListFilter {

    private static final Logger logger = LoggerFactory.getLogger(LeastActiveServerListFilter.class);

    /**
     * Reference to the pool's own per-route map, set once by setHttpClient and read by filter for
     * current lease counts.
     */
    private Map<HttpRoute, RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>>> routeToPool;

    private AtomicLong count = new AtomicLong();

    private static final String TALREVEX_RIBBON_LOADBANCE_TYPE_KEY = "talrevex.ribbon.loadbalance.type";

    private static final String TALREVEX_RIBBON_LOADBANCE_TYPE_LEAST_ACTIVE = "leastactive";

    /**
     * Defaults to empty, which disables filtering until the property is set to "leastactive".
     */
    @Value("${talrevex.ribbon.loadbalance.type:}")
    private volatile String loadBalanceType;

    @EventListener(classes = EnvironmentChangeEvent.class)
    public void onEnvRefreshed(EnvironmentChangeEvent event) {
        // getProperty returns null when the key is absent; filter then treats null as "not
        // leastactive" and returns lists unchanged. Volatile so request threads see the new value.
        loadBalanceType = ((ConfigurableApplicationContext) event.getSource()).getEnvironment().getProperty(TALREVEX_RIBBON_LOADBANCE_TYPE_KEY);
    }

    @Resource
    public void setHttpClient(HttpClient httpClient) throws Exception {
        // Unwraps an AOP proxy so the field lookups below run against the real client class.
        Object target = AopTargetUtils.getTarget(httpClient);
        if (target instanceof HttpClient) {
            httpClient = (HttpClient) target;
        }
        // Relies on the client class declaring a field named connManager holding a
        // PoolingHttpClientConnectionManager; otherwise NoSuchFieldException or ClassCastException
        // aborts the injection.
        Field field = httpClient.getClass().getDeclaredField("connManager");
        field.setAccessible(true);
        PoolingHttpClientConnectionManager cm = (PoolingHttpClientConnectionManager) field.get(httpClient);
        field = cm.getClass().getDeclaredField("pool");
        field.setAccessible(true);
        AbstractConnPool pool = (AbstractConnPool) field.get(cm);
        // Looked up on AbstractConnPool itself, since getDeclaredField does not search
        // superclasses of the concrete pool class.
        field = AbstractConnPool.class.getDeclaredField("routeToPool");
        field.setAccessible(true);
        Map<HttpRoute, RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>>> routeToPool = (Map<HttpRoute, RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>>>) field.get(pool);

        this.routeToPool = routeToPool;
    }

    @Override
    public List<Server> filter(List<Server> serverList, Object loadBalancerKey) {
        if (!StringUtils.equals(loadBalanceType, TALREVEX_RIBBON_LOADBANCE_TYPE_LEAST_ACTIVE)) {
            return serverList;
        }
        // Only the first element's type is checked; an empty list also returns here, which keeps
        // the average below free of division by zero.
        if (serverList.isEmpty() || !(serverList.get(0) instanceof DiscoveryEnabledServer)) {
            return serverList;
        }
        List<Server> servers = new ArrayList<>(serverList);
        List<Integer> leaseList = new ArrayList<>();
        for (Server server : servers) {
            String host = ((DiscoveryEnabledServer) server).getInstanceInfo().getIPAddr();
            int port = ((DiscoveryEnabledServer) server).getInstanceInfo().getPort();
            // Route key is a plain "http" host with the instance's IP and port; a server with no
            // matching pool entry counts as zero leased.
            RouteSpecificPool<HttpRoute, ManagedHttpClientConnection, PoolEntry<HttpRoute, ManagedHttpClientConnection>> val = routeToPool.get(new HttpRoute(new HttpHost(host, port, "http")));
            if (val != null) {
                leaseList.add(val.getLeasedCount());
            } else {
                leaseList.add(0);
            }
        }
        int totalLeased = 0;
        for (Integer leased : leaseList) {
            totalLeased += leased;
        }
        float avgLeased = totalLeased * 1.0f / leaseList.size();
        // Walks backwards so removing by index does not shift the positions still to be visited.
        // Example: leases [2, 10, 9] give an average of 7.0; 10 and 9 exceed both 7.0 and 5, so
        // only the first server remains.
        for (int i = leaseList.size() - 1; i >= 0; i--) {
            Integer leased = leaseList.get(i);
            if (leased > avgLeased && leased > 5) {
                servers.remove(i);
            }
        }
        // If every server was removed, the original list is returned.
        if (servers.isEmpty()) {
            return serverList;
        }
        return servers;
    }
}
