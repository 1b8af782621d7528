/*
 * The contract for beans that add entries to a service-registry metadata map.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import java.util.Map;

/**
 * 服务注册元数据
 */
public interface DiscoveryMetadataRegister {

  void registerMetadata(Map<String, String> metadata);

}
