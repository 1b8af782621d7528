/*
 * Exposes the names of recorded provided RPC interfaces as a read-only actuator endpoint.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc.endpoint;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.RpcProviderScan;

import java.util.Set;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 本应用提供的rpc接口
 */
@Endpoint(id = "rpc-provider")
public class RpcProviderEndpoint {

    @ReadOperation
    public Set<String> invoke() {
        // The returned view is live, so interfaces registered after startup appear on later reads.
        return RpcProviderScan.getRpcMonitorInfo();
    }
}
