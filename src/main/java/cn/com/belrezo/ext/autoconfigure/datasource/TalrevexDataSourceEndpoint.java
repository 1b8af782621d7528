/*
 * Exposes the read-only actuator endpoint talrevex-data-source, which returns the injected
 * monitor's data source configuration serialized to a JSON string with fastjson.
 */
package cn.com.belrezo.ext.autoconfigure.datasource;

import com.alibaba.fastjson.JSON;

import io.prometheus.client.exporter.common.TextFormat;

import javax.annotation.Resource;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;

/**
 * 用于查询所有的数据源信息
 */
@Endpoint(id = "talrevex-data-source")
public class TalrevexDataSourceEndpoint {

  @Resource
  private TalrevexDataSourceMonitor _talrevexDataSourceMonitor;

  @ReadOperation(produces = TextFormat.CONTENT_TYPE_004)
  public String invoke() {
    // The body is JSON text, though the declared content type is the Prometheus text format.
    return JSON.toJSONString(_talrevexDataSourceMonitor.getDataSourceConfig());
  }

}
