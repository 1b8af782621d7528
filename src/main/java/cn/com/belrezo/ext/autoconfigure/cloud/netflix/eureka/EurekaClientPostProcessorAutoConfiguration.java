/*
 * Replaces Spring Cloud's automatic Eureka registration with
 * TalrevexEurekaAutoServiceRegistration, built on its own EurekaRegistration. It also turns
 * registry fetches into EurekaInstanceChangedEvent events. At startup, init refuses to continue if
 * the stock registration bean exists or the EurekaClient is an AOP proxy, then subscribes to
 * client events. On each cache refresh, every application's instances are compared with a snapshot
 * string kept in instancesOfApps. The names of added, changed or vanished applications are
 * published together in one event.
 */
package cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.HealthCheckHandler;
import com.netflix.discovery.CacheRefreshedEvent;
import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.EurekaEvent;
import com.netflix.discovery.shared.Application;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.cloud.netflix.eureka.CloudEurekaInstanceConfig;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaAutoServiceRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaServiceRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

/**
 * 提供自定义的EurekaRegistration和DuibaEurekaAutoServiceRegistration，并检查官方自动注册功能已关闭
 */
@Configuration
@ConditionalOnClass(value = {EurekaAutoServiceRegistration.class})
@ConditionalOnProperty(value = "eureka.client.enabled", matchIfMissing = true)
@AutoConfigureAfter(name = "org.springframework.cloud.netflix.eureka.EurekaClientAutoConfiguration")
public class EurekaClientPostProcessorAutoConfiguration {

  private static final Logger log = LoggerFactory.getLogger(EurekaClientPostProcessorAutoConfiguration.class);

  // Optional. Its presence makes init fail.
  @Autowired(required = false)
  private EurekaAutoServiceRegistration autoRegistration;
  
  // Optional. When it is absent, init subscribes to nothing, so no change events are ever
  // published.
  @Autowired(required = false)
  private EurekaClient eurekaClient;

  @Autowired
  private ApplicationEventPublisher publisher;

  /**
   * 各应用上次拉取注册表时的实例（id、状态、元数据）
   */
  private final Map<String, String> instancesOfApps = new ConcurrentHashMap<>();
  
  // Static bean methods, so these post-processors can be created before this configuration
  // instance exists.
  @Bean
  public static EurekaClientBeanDefinitionRegistryPostProcessor eurekaClientBeanDefinitionRegistryPostProcessor() {
    return new EurekaClientBeanDefinitionRegistryPostProcessor();
  }

  @Bean
  public static EurekaAutoServiceRegistrationPostProcessor eurekaAutoServiceRegistrationPostProcessor() {
    return new EurekaAutoServiceRegistrationPostProcessor();
  }
  
  // The health check handler arrives as a provider, so a missing HealthCheckHandler bean does not
  // block building the registration.
  @Bean
  public EurekaRegistration eurekaRegistration(EurekaClient eurekaClient, CloudEurekaInstanceConfig instanceConfig,
      ApplicationInfoManager applicationInfoManager, @Autowired(required = false) ObjectProvider<HealthCheckHandler> healthCheckHandler) {
    return EurekaRegistration.builder(instanceConfig).with(applicationInfoManager).with(eurekaClient).with(healthCheckHandler).build();
  }
  
  @Bean
  public static TalrevexEurekaAutoServiceRegistration talrevexEurekaAutoServiceRegistration(ApplicationContext context, EurekaServiceRegistry registry, 
      EurekaRegistration registration) {
    return new TalrevexEurekaAutoServiceRegistration(context, registry, registration);
  }

  @EventListener(InstanceRegisteredEvent.class)
  public void onEureuaRegistered(InstanceRegisteredEvent e) {
    log.info("当前实例已经成功注册到eureka");
  }

  // Startup fails fast if the stock auto registration bean exists, because it would register
  // alongside TalrevexEurekaAutoServiceRegistration.
  @PostConstruct
  public void init() {
    if (this.autoRegistration != null) {
      throw new IllegalStateException("请关闭spring-cloud官方的自动注册功能，默认情况下我们会添加默认配置：spring.cloud.service-registry.auto-registration.enabled=false来关闭该功能，"
          + "请检查你是否自己设置了这个配置,如有，请去除");
    }
    // The proxy check runs only when a client bean exists.
    if (eurekaClient != null && AopUtils.isAopProxy(eurekaClient)) {
      throw new IllegalStateException("检测到eurekaClient实例是经过代理的，这应该是spring-cloud新版本变更过相关代码导致的，这可能会导致/refresh的时候本实例不再注册到eureka上，如遇到此错误，请联系中间件团队修复此问题");
    }
    if (eurekaClient != null) {
      // Subscribes once, when this bean is constructed. Events then arrive on whatever thread the
      // client uses.
      eurekaClient.registerEventListener(this::onEurekaEvent);
    }
  }

  /**
   * 拉取注册表后，实例有变化的应用名放在EurekaInstanceChangedEvent中发布
   */
  private void onEurekaEvent(EurekaEvent event) {
    // Only registry cache refreshes are compared. All other event kinds return at once.
    if (!(event instanceof CacheRefreshedEvent)) {
      return;
    }
    Set<String> appNames = new HashSet<>();
    Set<String> currentAppNames = new HashSet<>();
    for (Application app : eurekaClient.getApplications().getRegisteredApplications()) {
      currentAppNames.add(app.getName());
      // Each instance becomes id + status + metadata text. Sorting makes the joined string
      // independent of instance order, so reordering alone is not a change. For example, instance
      // B UP with no metadata and instance A UP with no metadata give AUP{},BUP{} in either order.
      String instances = app.getInstancesAsIsFromEureka().stream().map(i -> i.getId() + i.getStatus() + i.getMetadata())
          .sorted().collect(Collectors.joining(","));
      // put returns the previous snapshot, or null for an application seen for the first time.
      // Both cases count as changed, so every application is reported on the first refresh.
      if (!instances.equals(instancesOfApps.put(app.getName(), instances))) {
        appNames.add(app.getName());
      }
    }
    // Applications missing from this fetch are removed from the snapshot and reported. The
    // remove() != null test reports a name only if this call actually removed it.
    for (String name : instancesOfApps.keySet()) {
      if (!currentAppNames.contains(name) && instancesOfApps.remove(name) != null) {
        appNames.add(name);
      }
    }
    // Nothing is published when the refresh changed nothing.
    if (!appNames.isEmpty()) {
      publisher.publishEvent(new EurekaInstanceChangedEvent(eurekaClient, appNames));
    }
  }

}
