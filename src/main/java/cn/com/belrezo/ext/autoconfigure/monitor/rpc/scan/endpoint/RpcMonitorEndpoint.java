/*
 * Serves a Spring Boot Actuator read operation that takes a server name as a path selector and
 * looks it up in the map from RpcConsumerScan.getRpcMonitorInfo(). It returns an empty map when
 * that map is null, otherwise a one-entry map.
 */
package cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.endpoint;

import cn.com.belrezo.ext.autoconfigure.monitor.rpc.scan.RpcConsumerScan;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;

@Endpoint(id = "rpc-monitor")
public class RpcMonitorEndpoint {
    private final static Logger LOGGER = LoggerFactory.getLogger(RpcMonitorEndpoint.class);

    @ReadOperation
    public Map<String, Set<String>> invoke(@Selector String serverName) {
        Map<String, Set<String>> serverRpcMap = new HashMap<>();
        Map<String, Set<String>> allServerRpcMap = RpcConsumerScan.getRpcMonitorInfo();
        if (allServerRpcMap == null) {
            return serverRpcMap;
        }
        // An unknown server name still yields one entry whose value is null, since HashMap accepts
        // null values.
        serverRpcMap.put(serverName, allServerRpcMap.get(serverName));
        return serverRpcMap;
    }

}
