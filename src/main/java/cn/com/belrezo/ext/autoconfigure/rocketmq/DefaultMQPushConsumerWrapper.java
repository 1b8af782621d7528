/*
 * Wraps a RocketMQ push consumer so it can be started, stopped and restarted while the application
 * runs. The constructor picks one consumer config and the name of its listener bean. startRun then
 * builds the consumer from that config, registers the listener and hooks, and starts it. shutdown
 * stops it and waits for its consume threads to finish. All three share the synchronized `started`
 * flag, so repeat calls do nothing. Eureka instance-change events call both methods, which pauses
 * consumption while this instance is out of service or has weight 0.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import ch.qos.logback.classic.Level;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaInstanceChangedEvent;
import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.MessageListenerConcurrentlyWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.MessageListenerOrderlyWrapper;

import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.util.ReflectionUtils;

public class DefaultMQPushConsumerWrapper extends EarlyClose{

	/**
	 * The static block casts to the logback Logger to force INFO level for this class, so its
	 * start/stop messages show whatever the global logging config says.
	 */
	private static final org.slf4j.Logger log = LoggerFactory.getLogger(DefaultMQPushConsumerWrapper.class);
	static {
		((ch.qos.logback.classic.Logger) log).setLevel(Level.INFO);
	}
	@Resource
	private ApplicationContext applicationContext;

	/**
	 * Stays null until the first successful startRun; a later startRun replaces it with a new
	 * consumer instead of restarting the old one.
	 */
	private  DefaultMQPushConsumer rocketMqConsumer;

	private RocketMqProperties rocketMqProperties;
	private RocketMqProperties.ConsumerProperties consumerProperties;
	/**
	 * The Spring bean name that startRun looks up to get this consumer's listener.
	 */
	private String messageListenerBeanId;
	private boolean started = false;

	private String currentAppName;

	@Value("${spring.application.name}")
	public void setCurrentAppName(String currentAppName) {
		// Upper-cased so it matches the application names used in Eureka event and registry
		// lookups.
		this.currentAppName = currentAppName.toUpperCase();
	}

	@Value("${server.port}")
	private int serverPort;

	/**
	 * 未开启eureka的情况下不强制注入
	 */
	@Autowired(required = false)
	private EurekaClient eurekaClient;

	@Autowired(required = false)
	private List<ConsumeMessageHook> consumeMessageHooks;

	public DefaultMQPushConsumerWrapper(RocketMqProperties rocketMqProperties, int consumerPropertiesIndex) {
		this.rocketMqProperties = rocketMqProperties;

		// Index -1 selects the primary consumer config; any other index selects that entry of the
		// extra-consumer array, e.g. index 1 uses getExtraConsumer()[1] and listener bean
		// "extraBootRocketMqMessageListener1".
		if (consumerPropertiesIndex == -1) {
			consumerProperties = this.rocketMqProperties.getConsumer();
			messageListenerBeanId = "bootRocketMqMessageListener";
		} else {
			consumerProperties = this.rocketMqProperties.getExtraConsumer()[consumerPropertiesIndex];
			messageListenerBeanId = "extraBootRocketMqMessageListener" + consumerPropertiesIndex;
		}
	}

	/**
	 * 同一个线程, 尽量不要连续多次调用该方法
	 */
	public synchronized void startRun() throws MQClientException {
		// Makes repeat calls harmless: once a consumer is running, startRun neither builds nor
		// subscribes a second one.
		if (started) {
			log.warn("rocketmq consumer have already started, please don't call start again");
			return;
		}

		MessageListener rocketMqMessageListener;
		try {
			rocketMqMessageListener = applicationContext.getBean(messageListenerBeanId, MessageListener.class);
		} catch (NoSuchBeanDefinitionException ex) {
			log.error("", new IllegalStateException("bean id:[" + messageListenerBeanId + "] " +
					"class:[org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently] is not exist in " +
					"spring's context, 请声明，否则不会启用rocketmq消费!!!，" +
					"请参考: http://docs.example/wiki/rocketmq"));
			// Returns without setting started, so a later startRun (such as one from a Eureka UP
			// event) tries the lookup again.
			return;
		}


		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(consumerProperties.getGroup());

		consumer.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
		consumer.setMaxReconsumeTimes(consumerProperties.getMaxReconsumeTimes());

		// 小于等于0时使用RocketMQ默认值
		// 线程池最大值必须大于等于核心值
		if (consumerProperties.getConsumeThreadNums() > 0) {
			consumer.setConsumeThreadMin(consumerProperties.getConsumeThreadNums());
			// The maximum is never below 64. A value of 20 gives min 20 and max 64; a value of 100
			// gives min 100 and max 100.
			consumer.setConsumeThreadMax(Math.max(consumerProperties.getConsumeThreadNums(), 64));
		}

		// 设置消费模式: 广播(BROADCASTING) / 集群(CLUSTERING)
		consumer.setMessageModel(consumerProperties.getMessageModelEnum());

		// 设置批量消息条数
		consumer.setConsumeMessageBatchMaxSize(consumerProperties.getConsumeMessageBatchMaxSize());

		// 订阅的话题
		String topics = consumerProperties.getTopics();
		// Each comma-separated topic gets its own subscription. The tag expression "*" takes every
		// tag, so "a,b" subscribes to all messages on both a and b.
		String[] topicArr = topics.split(",");
		// 订阅方式
		for (String topic : topicArr) {
			consumer.subscribe(topic, "*");
		}

		// The concurrent interface is checked first. A listener that implements neither interface
		// is not registered here.
		if (rocketMqMessageListener instanceof MessageListenerConcurrently) {
			consumer.registerMessageListener((MessageListenerConcurrently) rocketMqMessageListener);
			// The grouping wrappers receive this consumer's properties only after registration; a
			// plain listener gets no properties.
			if (rocketMqMessageListener instanceof MessageListenerConcurrentlyWrapper) {
				((MessageListenerConcurrentlyWrapper) rocketMqMessageListener).setConsumerProperties(consumerProperties);
			}
		} else if (rocketMqMessageListener instanceof MessageListenerOrderly) {
			consumer.registerMessageListener((MessageListenerOrderly) rocketMqMessageListener);
			if (rocketMqMessageListener instanceof MessageListenerOrderlyWrapper) {
				((MessageListenerOrderlyWrapper) rocketMqMessageListener).setConsumerProperties(consumerProperties);
			}
		}

		if (consumeMessageHooks != null) {
			// Hooks must be registered before start so they see every message this consumer
			// handles.
			consumeMessageHooks.forEach(consumer.getDefaultMQPushConsumerImpl()::registerConsumeMessageHook);
		}

		rocketMqConsumer = consumer;


		// started is set only after start returns; if start throws, the flag stays false and a
		// later call can retry.
		rocketMqConsumer.start();
		started = true;

	}

	public synchronized void shutdown() {
		if (!started) {
			return;
		}

		rocketMqConsumer.shutdown();

		if (rocketMqConsumer != null) {

			rocketMqConsumer.shutdown();
			awaitShutdown(rocketMqConsumer, 3);
		}
		started = false;
	}

	/**
	 * 当时是否开启了rocketmq消费 对应与rocketMqConsumer是否已经生效了
	 */
	synchronized boolean isStarted() {
		return started;
	}

	/**
	 * 如果rocketmq版本再升级, 这里可能要调整. 这点在升级时要注意
	 *
	 * @param defaultMQPushConsumer 待停止的消费端
	 * @param awaitMaxSeconds       消费线程池的最大等待时限
	 */
	private void awaitShutdown(DefaultMQPushConsumer defaultMQPushConsumer, int awaitMaxSeconds) {
		// Goes through RocketMQ's private fields (consumer, then impl, then consumeMessageService,
		// then consumeExecutor) to reach the thread pool that runs the listener. The pool is not
		// exposed any other way, so renamed fields in the client library break this code.
		Field fieldDefaultMQPushConsumerImpl = ReflectionUtils.findField(defaultMQPushConsumer.getClass(), "defaultMQPushConsumerImpl");
		fieldDefaultMQPushConsumerImpl.setAccessible(true);
		Object defaultMQPushConsumerImpl = ReflectionUtils.getField(fieldDefaultMQPushConsumerImpl, defaultMQPushConsumer);

		Field fieldConsumeMessageService = ReflectionUtils.findField(defaultMQPushConsumerImpl.getClass(), "consumeMessageService");
		fieldConsumeMessageService.setAccessible(true);
		Object consumeMessageService = ReflectionUtils.getField(fieldConsumeMessageService, defaultMQPushConsumerImpl);

		Field fieldConsumeExecutor = ReflectionUtils.findField(consumeMessageService.getClass(), "consumeExecutor");
		fieldConsumeExecutor.setAccessible(true);
		ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) ReflectionUtils.getField(fieldConsumeExecutor, consumeMessageService);
		try {
			// Waits at most awaitMaxSeconds (3 from shutdown) for in-flight consume tasks, then
			// returns whether or not they have finished.
			consumeExecutor.awaitTermination(awaitMaxSeconds, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			// Sets the interrupt flag again so callers further up still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 当前实例被禁用或权重调为0时停止rocketmq消费, 重新启用且权重大于0时重新开始rocketmq消费
	 */
	@EventListener(value = EurekaInstanceChangedEvent.class)
	public void onEurekaInstanceChanged(EurekaInstanceChangedEvent event) throws MQClientException {
		// 检测是否启停
		InstanceInfo.InstanceStatus currentInstanceStatus = null;
		String weight = null;
		// Only events that name this application are handled. Within them, the instance whose IP
		// equals the local IP and whose port equals server.port decides the status; a missing
		// "weight" metadata entry counts as "100".
		if (event.getAppNames().contains(currentAppName) && eurekaClient.getApplication(currentAppName) != null) {
			List<InstanceInfo> instances = eurekaClient
					.getApplication(currentAppName)
					.getInstancesAsIsFromEureka();
			for (InstanceInfo info : instances) {
				if (NetUtils.getLocalIp().equals(info.getIPAddr())
						&& serverPort == info.getPort()) {
					currentInstanceStatus = info.getStatus();
					weight = info.getMetadata().getOrDefault("weight", "100");
				}
			}
		}

		// If no instance matched, the status is null and the weight is null, so neither branch
		// runs and consumption stays as it is. Statuses other than OUT_OF_SERVICE and UP also
		// change nothing unless the weight is "0".
		if (currentInstanceStatus == InstanceInfo.InstanceStatus.OUT_OF_SERVICE || "0".equals(weight)) {
			if (isStarted()) {
				log.info("检测到当前实例被禁用(或权重调为0), 停止本实例的rocketmq消费");
				shutdown();
			}
		} else if (currentInstanceStatus == InstanceInfo.InstanceStatus.UP && !"0".equals(weight)) {
			if (!isStarted()) {
				log.info("检测到当前实例被重新启用且权重大于0, 重新开始本实例的rocketmq消费");
				startRun();
			}
		}

	}

	@Override
	public void stop() {
		// Lifecycle stop goes through the same guarded shutdown path, so it does nothing when the
		// consumer was never started.
		shutdown();
	}

	@Override
	public int getPhase() {
		return 1;
	}
}
