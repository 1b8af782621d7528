/*
 * Gathers Eureka instance metadata from every DiscoveryMetadataRegister bean in the context, and
 * is active only when EurekaInstanceConfig is on the classpath. A bean post-processor hands each
 * EurekaInstanceConfig's metadata map to every register after the config is initialized. A second
 * refreshMetadata overload instead fills a fresh map and pushes it through ApplicationInfoManager.
 * A nested listener republishes the config's metadata map whenever a refresh-scope refresh event
 * arrives. The public constants are the metadata key names shared with readers such as the ribbon
 * service-group filter.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.context.scope.refresh.RefreshScopeRefreshedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(CommonDiscoveryMetadataRegister.class)
@ConditionalOnClass(EurekaInstanceConfig.class)
public class DiscoveryMetadataAutoConfiguration {

	public static final String SERVER_START_UP_TIME_KEY = "serverStartUpTime";

	public static final String WEIGHT_KEY = "weight";

	public static final String TALREVEX_WARMUP_TIMEMILLIS = "talrevex.warmup.timemillis";

	/**
	 * 运行在单jar包模式（通过java -jar启动）
	 */
	public static final String RUN_IN_SINGLE_JAR_MODE = "runInSingleJarMode";

	/**
	 * 版本
	 */
	public static final String TALREVEX_BOOT_VERSION = "belreZoVersion";

	public static final String SPRING_BOOT_VERSION = "springBootVersion";

	public static final String CONFIG_VERSION = "configVersion";

	/**
	 * 是否运行在docker里面
	 */
	public static final String RUN_IN_DOCKER = "run.in.docker";
	
	/**
	 * 节点所在区域
	 */
	public static final String ZONE = "zone";

	/**
	 * 配置了这个配置，则服务支持按服务分组
	 */
	public static final String TALREVEX_SERVICE_GROUP_KEY = "talrevex.service.group.key";

	public static final String DEPENDENTS_KEY = "application.dependents";



	// 拦截EurekaInstanceConfig，这里是批量注册的
	@Bean
	public static SpecifiedBeanPostProcessor eurekaInstanceConfigBeanPostProcessor() {
		// Declared from a static @Bean method, which lets Spring create this post-processor early
		// without first instantiating the enclosing configuration class.
		return new SpecifiedBeanPostProcessor<EurekaInstanceConfig>() {

			// The context is injected into the anonymous post-processor and used only when a
			// config bean finishes initialization.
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
			public Object postProcessBeforeInitialization(EurekaInstanceConfig bean, String beanName) throws BeansException {
				return bean;
			}

			@Override
			public Object postProcessAfterInitialization(EurekaInstanceConfig bean, String beanName) throws BeansException {
				// Runs after initialization, so the registers add their entries on top of whatever
				// the config already holds in its metadata map.
				DiscoveryMetadataAutoConfiguration.refreshMetadata(bean, applicationContext);
				return bean;
			}
		};
	}

	static void refreshMetadata(EurekaInstanceConfig bean, ApplicationContext applicationContext) {
		// Registers are looked up on every call, so any register bean in the context takes part,
		// including the imported common one.
		Collection<DiscoveryMetadataRegister> registers = applicationContext.getBeansOfType(DiscoveryMetadataRegister.class).values();
		if (registers != null) {
			for (DiscoveryMetadataRegister register : registers) {
				register.registerMetadata(bean.getMetadataMap());
			}
		}
	}

	static void refreshMetadata(ApplicationInfoManager applicationInfoManager, ApplicationContext applicationContext) {
		Collection<DiscoveryMetadataRegister> registers = applicationContext.getBeansOfType(DiscoveryMetadataRegister.class).values();
		if (registers != null) {
			// Starts from an empty map, so only what the registers write is sent.
			// ApplicationInfoManager then adds these entries to the instance info's existing
			// metadata.
			Map<String, String> metadata = new HashMap<>();
			for (DiscoveryMetadataRegister register : registers) {
				register.registerMetadata(metadata);
			}
			applicationInfoManager.registerAppMetadata(metadata);
		}
	}

	@Configuration(proxyBeanMethods = false)
	@ConditionalOnClass(RefreshScopeRefreshedEvent.class)
	protected static class RegisterAppMetadataRefresher implements ApplicationListener<RefreshScopeRefreshedEvent> {

		/**
		 * Optional, so the listener still starts in contexts that have no ApplicationInfoManager.
		 */
		@Autowired(required = false)
		private ApplicationInfoManager applicationInfoManager;

		@Override
		public void onApplicationEvent(RefreshScopeRefreshedEvent event) {
            if (applicationInfoManager != null) {
            	// Copies the instance config's current metadata map into the instance info after a
            	// refresh. The registers are not run again here.
            	applicationInfoManager.registerAppMetadata(applicationInfoManager.getEurekaInstanceConfig().getMetadataMap());
            }
		}
	}
}
