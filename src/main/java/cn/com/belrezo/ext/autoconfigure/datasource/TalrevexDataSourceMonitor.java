/*
 * Samples DBCP2 pool usage once a second and keeps roughly the last half hour for each pool, for
 * JSON output. startMonitorThread runs on main context refresh. It collects BasicDataSource beans
 * and both kinds of perf-test routing data source once, then starts a thread. The thread scans
 * each plain pool, and for each routing source its original pool and its shade pool, the latter
 * keyed with a "_shade" suffix. Each scan appends a MonitorObj, keyed by the current millisecond,
 * to an insertion-ordered map for that key that drops entries past the retention window. Scans and
 * reads synchronize on the monitor, and destroy interrupts the thread.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestRoutingDataSource;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class TalrevexDataSourceMonitor implements DisposableBean {
    /**
     * Set before the bean lookups, so a second call returns at once even if the first found
     * nothing and started no thread.
     */
    private boolean initted = false;// 是否已初始化，防止刷新上下文重复start
    private Map<String, BasicDataSource> dataSourceMap;
    private Map<String, AbstractRoutingDataSource> routingDataSourceMap;
    private Thread talrevexDataSourceMonitorThread;
    /**
     * 1,800,000 ms, which at one sample a second is about 1800 entries per key.
     */
    private static final long RETENTION_TIME = 30 * 60 * 1000;

    /**
     * The outer map is concurrent. The inner LinkedHashMaps rely on this object's lock, which
     * every method that reads or writes them holds.
     */
    private Map<String, Map<Long, MonitorObj>> secondMonitorMap = new ConcurrentHashMap<String, Map<Long, MonitorObj>>();

    protected synchronized String getSecondMonitorJson() {
        return JSON.toJSONString(secondMonitorMap);
    }

    /**
     * The settings of each monitored pool (for a perf-test routing data source, its original pool),
     * the password left out.
     */
    protected synchronized Map<String, Map<String, Object>> getDataSourceConfig() {
        Map<String, Map<String, Object>> config = new LinkedHashMap<>();
        if (dataSourceMap == null) {
            return config;
        }
        // A copy, so routing entries can be added without changing the monitored map; a routing
        // key equal to a plain bean name replaces that entry.
        Map<String, BasicDataSource> pools = new LinkedHashMap<>(dataSourceMap);
        for (Map.Entry<String, AbstractRoutingDataSource> entry : routingDataSourceMap.entrySet()) {
            // Only the original pool is reported, and only when it is a BasicDataSource.
            if (pool(entry.getValue(), false) instanceof BasicDataSource) {
                pools.put(entry.getKey(), (BasicDataSource) pool(entry.getValue(), false));
            }
        }
        for (Map.Entry<String, BasicDataSource> entry : pools.entrySet()) {
            BasicDataSource ds = entry.getValue();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("url", ds.getUrl());
            item.put("username", ds.getUsername());
            item.put("driverClassName", ds.getDriverClassName());
            item.put("initialSize", ds.getInitialSize());
            item.put("maxTotal", ds.getMaxTotal());
            item.put("maxIdle", ds.getMaxIdle());
            item.put("minIdle", ds.getMinIdle());
            item.put("maxWaitMillis", ds.getMaxWaitMillis());
            config.put(entry.getKey(), item);
        }
        return config;
    }

    public synchronized void startMonitorThread(ApplicationContext context) {
        if (!initted) {
            initted = true;

            // The bean maps are captured once, so data sources created later are not monitored.
            dataSourceMap = context.getBeansOfType(BasicDataSource.class);
            routingDataSourceMap = new LinkedHashMap<>(context.getBeansOfType(PerfTestRoutingDataSource.class));
            routingDataSourceMap.putAll(context.getBeansOfType(
                    cn.com.belrezo.ext.autoconfigure.perftest.datasource.PerfTestRoutingDataSource.class));
            // With nothing to watch no thread starts, and destroy then has nothing to interrupt.
            if (dataSourceMap.isEmpty() && routingDataSourceMap.isEmpty()) {
                return;
            }

            talrevexDataSourceMonitorThread = new Thread() {
                @Override
                public void run() {
                    // Runs until interrupted. An interrupt during sleep breaks out, and one that
                    // arrives while scanning is caught by the loop condition.
                    do {
                        for (Map.Entry<String, BasicDataSource> entry : dataSourceMap.entrySet()) {
                            scanDataSource(entry.getKey(), entry.getValue());
                        }

                        for (Map.Entry<String, AbstractRoutingDataSource> entry : routingDataSourceMap.entrySet()) {
                            // Pools that are not a BasicDataSource, or that are closed, are
                            // skipped inside scanDataSource.
                            scanDataSource(entry.getKey(), pool(entry.getValue(), false));
                            scanDataSource(entry.getKey() + "_shade", pool(entry.getValue(), true));
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    } while (!Thread.currentThread().isInterrupted());
                }
            };
            talrevexDataSourceMonitorThread.start();
        }
    }

    /**
     * The original or the shade pool of a perf-test routing data source, of the plain host's kind
     * or of the perf-test host's kind.
     */
    private static DataSource pool(AbstractRoutingDataSource routing, boolean shade) {
        // Any routing source that is not the first class is cast to the second; callers pass only
        // beans looked up as one of the two.
        if (routing instanceof PerfTestRoutingDataSource) {
            PerfTestRoutingDataSource<?> ds = (PerfTestRoutingDataSource<?>) routing;
            return shade ? ds.getShadeDataSource() : ds.getOriginalDataSource();
        }
        cn.com.belrezo.ext.autoconfigure.perftest.datasource.PerfTestRoutingDataSource<?> ds =
                (cn.com.belrezo.ext.autoconfigure.perftest.datasource.PerfTestRoutingDataSource<?>) routing;
        return shade ? ds.getShadeDataSource() : ds.getOriginalDataSource();
    }

    private synchronized void scanDataSource(String key, DataSource dataSource) {
        if (!(dataSource instanceof BasicDataSource) || ((BasicDataSource) dataSource).isClosed()) {
            return;
        }
        BasicDataSource ds = (BasicDataSource) dataSource;

        int numIdleConnections = ds.getNumIdle();
        int numActiveConnections = ds.getNumActive();
        int maxTotal = ds.getMaxTotal();// 有可能被修改过，每次都拿出

        Map<Long, MonitorObj> dbSecondMonitorMap = secondMonitorMap.get(key);
        if (dbSecondMonitorMap == null) {
            // removeEldestEntry runs after each put and drops at most one entry. For example, a
            // put at t=1,800,001 ms removes the sample from t=0.
            dbSecondMonitorMap = new LinkedHashMap<Long, MonitorObj>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, MonitorObj> eldest) {
                    return eldest.getKey() < System.currentTimeMillis() - RETENTION_TIME;
                }
            };
            secondMonitorMap.putIfAbsent(key, dbSecondMonitorMap);
        }

        // Keyed by wall-clock milliseconds, so insertion order is also removal order.
        dbSecondMonitorMap.put(System.currentTimeMillis(), new MonitorObj(numIdleConnections, numActiveConnections,
            maxTotal));
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (talrevexDataSourceMonitorThread != null) {
            // The thread is not joined. It stops at its next sleep or loop check, so one more scan
            // can run after destroy returns.
            talrevexDataSourceMonitorThread.interrupt();
        }
    }

    /**
     * One sample, stored as shorts: active connections, allocated connections (active plus idle)
     * and the pool's maxTotal at that moment; 5 active and 3 idle give numAllocated 8.
     */
    public static class MonitorObj {
        private short numActive;
        private short numAllocated;
        private short maxTotal;

        public MonitorObj(int numIdleConnections, int numActiveConnections, int maxTotal) {
            this.numActive = (short) numActiveConnections;
            this.maxTotal = (short) maxTotal;
            this.numAllocated = (short) (numActiveConnections + numIdleConnections);
        }

        /**
         * Leaves all three counts at zero.
         */
        public MonitorObj() {
            super();
        }

        public short getNumActive() {
            return numActive;
        }

        public short getNumAllocated() {
            return numAllocated;
        }

        public short getMaxTotal() {
            return maxTotal;
        }
    }
}
