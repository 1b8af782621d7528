/*
 * Fills a service-registry metadata map with this instance's startup time, warm-up period, a fixed
 * weight, packaging mode, Spring Boot and BelreZoVersion versions, the docker flag, optional perf
 * scene and group keys, and the config client version. Until a MainContextRefreshedEvent arrives,
 * the startup time is the current clock on every call. After the event, it is fixed at the first
 * value read.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.BelreZoVersion;
import cn.com.belrezo.ext.autoconfigure.core.utils.SpringBootUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootVersion;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 服务注册元数据
 */
@Component
public class CommonDiscoveryMetadataRegister implements DiscoveryMetadataRegister {

  /**
   * Static, so once fixed, the startup time is shared by every instance of this class. The value 0
   * means it is not fixed yet.
   */
  private static long serverStartUpTime;
  
  /**
   * Defaults to false when run.in.docker is unset, and is published as the string true or false.
   */
  @Value("${run.in.docker:false}")
  private boolean runInDocker;

  /**
   * Empty by default. registerMetadata adds it only when it is not blank, so a value of only
   * spaces is dropped.
   */
  @Value("${talrevex.perf.scene.id:}")
  private String talrevexPerfSceneId;
  
  @Value("${talrevex.service.group.key:}")
  private String talrevexServiceGroupKey;
  
  /**
   * 服务预热时间
   */
  @Value("${talrevex.warmup.timemillis:300000}")
  private Integer talrevexWarmUpTimeMillis;
  
  @Autowired
  private Environment environment;

  /**
   * Volatile, so the flag set by the event listener is seen by getServerStartUpTime on other
   * threads.
   */
  private volatile boolean contextStarted = false;
  
  @EventListener(MainContextRefreshedEvent.class)
  public void onMainContextRefreshed() {
    this.contextStarted = true;
  }

  /**
   * Metadata built before the refresh event carries a provisional time. For example, a call at
   * 1000 before the event returns 1000. After the event, a call at 5000 returns 5000, and a later
   * call at 9000 still returns 5000.
   */
  private synchronized long getServerStartUpTime() {
    if (!this.contextStarted) {
      //未初始化之前，先返回当前时间
      return System.currentTimeMillis();
    }
    if (serverStartUpTime == 0) {
      //只在首次调用时记录，之后沿用原来时间
      serverStartUpTime = System.currentTimeMillis();
    }
    return serverStartUpTime;
  }

  @Override
  public void registerMetadata(Map<String, String> metadata) {
    long serverStartUpTime = getServerStartUpTime();
    metadata.put(DiscoveryMetadataAutoConfiguration.SERVER_START_UP_TIME_KEY, String.valueOf(serverStartUpTime));
    metadata.put(DiscoveryMetadataAutoConfiguration.TALREVEX_WARMUP_TIMEMILLIS, String.valueOf(talrevexWarmUpTimeMillis));
    // The weight is always 100.
    metadata.put(DiscoveryMetadataAutoConfiguration.WEIGHT_KEY, String.valueOf(100));
    metadata.put(DiscoveryMetadataAutoConfiguration.RUN_IN_SINGLE_JAR_MODE, SpringBootUtils.isJarInJarMode() ? "true" : "false");
    // trimToEmpty turns a null version into an empty string, so the entry is always present.
    metadata.put(DiscoveryMetadataAutoConfiguration.SPRING_BOOT_VERSION, StringUtils.trimToEmpty(SpringBootVersion.getVersion()));
    metadata.put(DiscoveryMetadataAutoConfiguration.TALREVEX_BOOT_VERSION, StringUtils.trimToEmpty(BelreZoVersion.getVersion()));

    metadata.put(DiscoveryMetadataAutoConfiguration.RUN_IN_DOCKER, runInDocker ? "true" : "false");

    if(!StringUtils.isBlank(talrevexPerfSceneId)) {
      metadata.put(DiscoveryMetadataAutoConfiguration.TALREVEX_PERF_SCENE_ID, talrevexPerfSceneId);
    }

    if (StringUtils.isNotBlank(talrevexServiceGroupKey)) {
      metadata.put(DiscoveryMetadataAutoConfiguration.TALREVEX_SERVICE_GROUP_KEY, talrevexServiceGroupKey);
    }

    // If config.client.version is unset, getProperty gives null, which is published as an empty
    // string.
    metadata.put(DiscoveryMetadataAutoConfiguration.CONFIG_VERSION, StringUtils.trimToEmpty(this.environment.getProperty("config.client.version")));
  }
}
