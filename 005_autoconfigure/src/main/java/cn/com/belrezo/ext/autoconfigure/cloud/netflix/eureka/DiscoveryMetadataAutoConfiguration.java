/*
 * Copies entries from every DiscoveryMetadataRegister bean into Eureka instance metadata. After
 * each EurekaInstanceConfig bean is initialized, the post-processor passes it to refreshMetadata,
 * which hands each register the config's metadata map. The ApplicationInfoManager overload instead
 * collects all entries into a new map and passes it to registerAppMetadata in one call. The
 * constants are the metadata keys the registers write, so changing a value renames the published
 * entry.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.EurekaInstanceConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({CommonDiscoveryMetadataRegister.class})
@ConditionalOnClass(value = {EurekaInstanceConfig.class})
public class DiscoveryMetadataAutoConfiguration {

  public static final String SERVER_START_UP_TIME_KEY = "serverStartUpTime";

  public static final String WEIGHT_KEY = "weight";
  
  // This key and the docker, perf scene and service group keys equal the property names that
  // CommonDiscoveryMetadataRegister reads.
  public static final String TALREVEX_WARMUP_TIMEMILLIS = "talrevex.warmup.timemillis";

  public static final String RUN_IN_SINGLE_JAR_MODE = "runInSingleJarMode";

  public static final String TALREVEX_BOOT_VERSION = "belreZoVersion";

  public static final String SPRING_BOOT_VERSION = "springBootVersion";

  public static final String CONFIG_VERSION = "configVersion";

  public static final String RUN_IN_DOCKER = "run.in.docker";

  public static final String TALREVEX_PERF_SCENE_ID = "talrevex.perf.scene.id";

  public static final String TALREVEX_SERVICE_GROUP_KEY = "talrevex.service.group.key";

  // A static bean method, so Spring can create this post-processor without first creating an
  // instance of this configuration class.
  @Bean
  public static SpecifiedBeanPostProcessor eurekaInstanceConfigBeanPostProcessor() {
    return new SpecifiedBeanPostProcessor<EurekaInstanceConfig>() {
      // Injected into the anonymous post-processor. It is used to look up register beans when
      // metadata is written.
      @Resource
      private ApplicationContext applicationContext;

      @Override
      public int getOrder() {
        return 0;
      }

      @Override
      public Class<EurekaInstanceConfig> getBeanType() {
        return EurekaInstanceConfig.class;
      }

      @Override
      public Object postProcessBeforeInitialization(EurekaInstanceConfig bean, String beanName)
        throws BeansException {
        // Nothing happens before initialization, and the bean passes through unchanged.
        return bean;
      }

      @Override
      public Object postProcessAfterInitialization(EurekaInstanceConfig bean, String beanName)
        throws BeansException {
        DiscoveryMetadataAutoConfiguration.refreshMetadata(bean, applicationContext);
        return bean;
      }
    };
  }

  // Registers run in the order getBeansOfType returns them. A later register overwrites an earlier
  // one that writes the same key. With no register beans, the loop does nothing.
  static void refreshMetadata(EurekaInstanceConfig bean, ApplicationContext applicationContext) {
    Collection<DiscoveryMetadataRegister> registers =
      applicationContext.getBeansOfType(DiscoveryMetadataRegister.class).values();
    if (registers != null) {
      for (DiscoveryMetadataRegister register : registers) {
        register.registerMetadata(bean.getMetadataMap());
      }
    }
  }
  
  // With no registers, an empty map is still passed to registerAppMetadata.
  static void refreshMetadata(ApplicationInfoManager applicationInfoManager, ApplicationContext applicationContext) {
    Collection<DiscoveryMetadataRegister> registers =
      applicationContext.getBeansOfType(DiscoveryMetadataRegister.class).values();
    if (registers != null) {
      Map<String,String> metadata = new HashMap<>();
      for (DiscoveryMetadataRegister register : registers) {
        register.registerMetadata(metadata);
      }
      applicationInfoManager.registerAppMetadata(metadata);
    }
  }
}
