/*
 * Exposes the recorded consumed RPC interfaces as a read-only actuator endpoint, returning
 * whatever RpcConsumerScan has stored.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc.endpoint;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.RpcConsumerScan;

import java.util.Map;
import java.util.Set;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 本应用调用的rpc接口，按提供方应用名分组
 */
@Endpoint(id = "rpc-consumer")
public class RpcConsumerEndpoint {

    /**
     * Serves reads of the rpc-consumer endpoint and returns the stored map as is.
     */
    @ReadOperation
    public Map<String, Set<String>> invoke() {
        return RpcConsumerScan.getRpcMonitorInfo();
    }
}
