/*
 * Spring auto-configuration for RocketMQ clients, active only when the RocketMQ producer class is
 * on the classpath, with RocketMqProperties bound from configuration. Nested configurations add,
 * each under its own condition: a servlet filter for one dispatch URL, grouping beans when Eureka
 * is usable, a started producer, and up to four consumer wrappers. Consumer wrappers are only
 * created as beans at first. They start together when MainContextRefreshedEvent arrives, so their
 * listener beans already exist in the context when startRun looks them up.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.RocketMqMessageFilter;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.RocketMqMessageListenerPostProcessor4Group;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.RocketMqProducerServiceGroupAspect;
import cn.com.belrezo.ext.autoconfigure.rocketmq.hook.RocketmqSendMessageHookSetter;

import com.netflix.discovery.EurekaClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Configuration
@ConditionalOnClass(DefaultMQProducer.class)
@EnableConfigurationProperties(RocketMqProperties.class)
public class RocketMqAutoConfiguration {

	/**
	 * Shared base for the producer and consumer configurations, so both get the same injected
	 * RocketMqProperties.
	 */
	protected static abstract class RocketMqClientConfiguration {

		@Autowired
		protected RocketMqProperties rocketMqProperties;

	}

	@Configuration
	@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
	static class RocketMqMessageGroupConfiguration {

		@Bean
		public RocketMqMessageFilter rocketMqMessageGroupFilter() {
			return new RocketMqMessageFilter();
		}

		@Bean
		public FilterRegistrationBean<RocketMqMessageFilter> rocketMqMessageGroupConfigurer(RocketMqMessageFilter rocketMqMessageGroupFilter) {
			FilterRegistrationBean<RocketMqMessageFilter> registrationBean = new FilterRegistrationBean<>();
			registrationBean.setFilter(rocketMqMessageGroupFilter);
			List<String> urlPatterns = new ArrayList<>();
			urlPatterns.add("/bootext/serviceGroup/rocketmqMsgDispatch");
			registrationBean.setUrlPatterns(urlPatterns);
			registrationBean.setDispatcherTypes(EnumSet.of(DispatcherType.REQUEST));
			// Integer.MIN_VALUE + 4 places this filter near the front of the servlet filter chain.
			// It runs only for plain REQUEST dispatches to the single URL pattern above.
			registrationBean.setOrder(Integer.MIN_VALUE + 4);
			return registrationBean;
		}

	}

	/**
	 * Active when the Eureka client class is present and eureka.client.enabled is true or unset.
	 */
	@Configuration
	@ConditionalOnClass({DefaultMQProducer.class, EurekaClient.class})
	@ConditionalOnProperty(value = "eureka.client.enabled",
			havingValue = "true",
			matchIfMissing = true)
	static class RocketMqServiceGroupConfiguration {

		@Bean
		public RocketMqProducerServiceGroupAspect rocketMqProducerServiceGroupAspect() {
			return new RocketMqProducerServiceGroupAspect();
		}

		@Bean
		public static SpecifiedBeanPostProcessor<MessageListener> rocketMqMessageListenerPostProcessor4Group() {
			return new RocketMqMessageListenerPostProcessor4Group();
		}

	}

	/**
	 * Off unless talrevex.rocketmq.producer.enable is exactly "true", and skipped if the
	 * application already defines a bean named rocketMqProducer.
	 */
	@Configuration
	@ConditionalOnClass(DefaultMQProducer.class)
	@ConditionalOnMissingBean(name = "rocketMqProducer")
	@ConditionalOnProperty(
			name = "talrevex.rocketmq.producer.enable",
			havingValue = "true",
			matchIfMissing = false)
	protected static class RocketMqProducerConfigurator extends RocketMqClientConfiguration {

		@Bean(name = "rocketMqProducer", destroyMethod = "shutdown")
		public DefaultMQProducer rocketMqProducer() throws MQClientException {
			DefaultMQProducerWrapper producer = new DefaultMQProducerWrapper();
			producer.setProducerGroup(rocketMqProperties.getProducer().getGroup());
			producer.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
			producer.setSendMsgTimeout(rocketMqProperties.getProducer().getSendMsgTimeoutMillis());

			// Started before it is returned, so any bean that injects it gets a producer that can
			// send at once. The destroyMethod shuts it down when the context closes.
			producer.start();

			return producer;
		}

		@Bean
		public RocketmqSendMessageHookSetter rocketmqSendMessageHookSetter() {
			return new RocketmqSendMessageHookSetter();
		}

	}


	/**
	 * rocketmq消费端配置
	 */
	@Configuration
	@ConditionalOnClass(DefaultMQPushConsumer.class)
	protected static class RocketMqConsumerConfigurator extends RocketMqClientConfiguration {

		@Bean
		public static SpecifiedBeanPostProcessor<MessageListener> rocketmqMessageListenerPostProcessor() {
			return new RocketmqMessageListenerPostProcessor();
		}

		@Bean(name = "rocketMqConsumer")
		@ConditionalOnMissingBean(name = "rocketMqConsumer")
		@ConditionalOnProperty(
				name = "talrevex.rocketmq.consumer.enable",
				havingValue = "true",
				matchIfMissing = false)
		public DefaultMQPushConsumerWrapper rocketMqConsumer() {
			// Index -1 makes the wrapper use the primary consumer config and the
			// "bootRocketMqMessageListener" bean.
			DefaultMQPushConsumerWrapper defaultMQPushConsumerWrapper = new DefaultMQPushConsumerWrapper(rocketMqProperties, -1);
			return defaultMQPushConsumerWrapper;
		}

		@Bean(name = "extraRocketMqConsumer0")
		@ConditionalOnMissingBean(name = "extraRocketMqConsumer0")
		@ConditionalOnProperty(
				name = "talrevex.rocketmq.extra-consumer[0].enable",
				havingValue = "true",
				matchIfMissing = false)
		public DefaultMQPushConsumerWrapper extraRocketMqConsumer0() {
			// Extra consumers 0 to 2 each have their own enable flag and bean name. Any
			// extra-consumer entry past index 2 never gets a wrapper here.
			DefaultMQPushConsumerWrapper defaultMQPushConsumerWrapper = new DefaultMQPushConsumerWrapper(rocketMqProperties, 0);
			return defaultMQPushConsumerWrapper;
		}

		@Bean(name = "extraRocketMqConsumer1")
		@ConditionalOnMissingBean(name = "extraRocketMqConsumer1")
		@ConditionalOnProperty(
				name = "talrevex.rocketmq.extra-consumer[1].enable",
				havingValue = "true",
				matchIfMissing = false)
		public DefaultMQPushConsumerWrapper extraRocketMqConsumer1() {
			DefaultMQPushConsumerWrapper defaultMQPushConsumerWrapper = new DefaultMQPushConsumerWrapper(rocketMqProperties, 1);
			return defaultMQPushConsumerWrapper;
		}

		@Bean(name = "extraRocketMqConsumer2")
		@ConditionalOnMissingBean(name = "extraRocketMqConsumer2")
		@ConditionalOnProperty(
				name = "talrevex.rocketmq.extra-consumer[2].enable",
				havingValue = "true",
				matchIfMissing = false)
		public DefaultMQPushConsumerWrapper extraRocketMqConsumer2() {
			DefaultMQPushConsumerWrapper defaultMQPushConsumerWrapper =  new DefaultMQPushConsumerWrapper(rocketMqProperties, 2);
			return defaultMQPushConsumerWrapper;
		}

		@EventListener(MainContextRefreshedEvent.class)
		@Order(Ordered.LOWEST_PRECEDENCE)
		public void onEvent(MainContextRefreshedEvent event) {
			// 启动所有消费者
			Map<String, DefaultMQPushConsumerWrapper> map = event.getApplicationContext().getBeansOfType(DefaultMQPushConsumerWrapper.class);
			if (!map.isEmpty()) {
				for (DefaultMQPushConsumerWrapper consumer : map.values()) {
					try {
						if (consumer != null) {
							// startRun ignores wrappers that are already started, so this loop is
							// safe to run again.
							consumer.startRun();
						}
					} catch (MQClientException e) {
						// A start failure is rethrown unchecked, so it leaves this listener, and
						// the consumers after it in the map are not started.
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

}
