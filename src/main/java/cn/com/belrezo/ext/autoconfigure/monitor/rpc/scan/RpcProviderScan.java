/*
 * A process-wide registry of provided interface names, filled by registerRpcMonitor and read
 * through a read-only view.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 记录本应用提供的 AdvancedFeignClient 接口
 */
public class RpcProviderScan {

    /**
     * Concurrent, so registration from several threads is allowed and duplicate names are stored
     * once. A null name throws.
     */
    private static final Set<String> RPC_PROVIDER_CONFIG = ConcurrentHashMap.newKeySet();

    public static void registerRpcMonitor(String interfaceName) {
        RPC_PROVIDER_CONFIG.add(interfaceName);
    }

    public static Set<String> getRpcMonitorInfo() {
        return Collections.unmodifiableSet(RPC_PROVIDER_CONFIG);
    }
}
