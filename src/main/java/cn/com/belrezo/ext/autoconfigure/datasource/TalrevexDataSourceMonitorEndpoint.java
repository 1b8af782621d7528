/*
 * Exposes the read-only actuator endpoint data-source-monitor, which returns the JSON string built
 * by the injected monitor, passed through unchanged.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import io.prometheus.client.exporter.common.TextFormat;

import javax.annotation.Resource;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 最近的数据源的连接信息
 */
@Endpoint(id = "data-source-monitor")
public class TalrevexDataSourceMonitorEndpoint {

  @Resource
  private TalrevexDataSourceMonitor _talrevexDataSourceMonitor;

  /**
   * The monitor's string is returned as is and labelled with the Prometheus text content type.
   */
  @ReadOperation(produces = TextFormat.CONTENT_TYPE_004)
  public String invoke() {
    return _talrevexDataSourceMonitor.getSecondMonitorJson();
  }

}
