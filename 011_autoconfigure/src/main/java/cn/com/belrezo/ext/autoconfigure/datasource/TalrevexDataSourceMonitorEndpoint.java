/*
 * Exposes an actuator read operation with id "data-source-monitor" that returns, as a string, the
 * JSON produced by the injected monitor's getSecondMonitorJson.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import javax.annotation.Resource;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

@Endpoint(id = "data-source-monitor")
public class TalrevexDataSourceMonitorEndpoint {
    @Resource
    private TalrevexDataSourceMonitor _talrevexDataSourceMonitor;

    @ReadOperation
    public String invoke() {
        return _talrevexDataSourceMonitor.getSecondMonitorJson();
    }
}
