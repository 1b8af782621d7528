/*
 * Serves the monitor's per-second pool samples as JSON under the endpoint id dataSourceMonitor,
 * building the string anew on every call.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import javax.annotation.Resource;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

public class TalrevexDataSourceEndpoint extends AbstractEndpoint<String> {
    @Resource
    private TalrevexDataSourceMonitor _talrevexDataSourceMonitor;

    public TalrevexDataSourceEndpoint() {
        super("dataSourceMonitor");
    }

    @Override
    public String invoke() {
        return _talrevexDataSourceMonitor.getSecondMonitorJson();
    }

}
