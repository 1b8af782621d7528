/*
 * Manages one RocketMQ push consumer whose settings come from RocketMqProperties, and starts or
 * stops it on demand. startRun looks up the MessageListener bean for this consumer's slot, builds
 * a DefaultMQPushConsumer, subscribes it to every configured topic, registers the listener and
 * starts it. shutdown stops the consumer and waits briefly for its consume thread pool to end.
 * Eureka instance-change events switch consumption off when this instance is out of service or its
 * weight is "0", and back on when it is UP with a non-zero weight. The synchronized startRun,
 * shutdown and isStarted share the started flag, so the event handler and the lifecycle stop
 * cannot race each other.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.talrevex.boot.utils.NetUtils;
import cn.com.belrezo.ext.autoconfigure.cloud.netflix.eureka.EurekaInstanceChangedEvent;
import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.util.ReflectionUtils;

public class DefaultMQPushConsumerWrapper extends EarlyClose {
    private static final Logger log = LoggerFactory.getLogger(DefaultMQPushConsumerWrapper.class);
    @Resource
    private ApplicationContext applicationContext;
    private DefaultMQPushConsumer rocketMqConsumer;
    private RocketMqProperties rocketMqProperties;
    private RocketMqProperties.ConsumerProperties consumerProperties;
    private String messageListenerBeanId;
    /**
     * True only after the client's start() has returned; if start throws, it stays false, so a
     * later startRun call tries again.
     */
    private boolean started = false;

    /**
     * Held upper-cased and used both to filter Eureka events and to look this application up in
     * the Eureka registry.
     */
    private String currentAppName;
    @Value("${server.port}")
    private int serverPort;
    @Autowired(required = false)
    private EurekaClient eurekaClient;
    @Value("${spring.application.name}")
    public void setCurrentAppName(String currentAppName) {
        this.currentAppName = currentAppName.toUpperCase();
    }


    /**
     * Index -1 selects the primary consumer settings and listener bean
     * "bootRocketMqMessageListener"; index n selects extraConsumer[n] and bean
     * "extraBootRocketMqMessageListener" + n, so 1 gives "extraBootRocketMqMessageListener1". An
     * index past the end of the array throws here, at construction.
     */
    public DefaultMQPushConsumerWrapper(RocketMqProperties rocketMqProperties, int consumerPropertiesIndex) {
        this.rocketMqProperties = rocketMqProperties;
        if(consumerPropertiesIndex == -1) {
            this.consumerProperties = rocketMqProperties.getConsumer();
            this.messageListenerBeanId = "bootRocketMqMessageListener";
        }else {
            this.consumerProperties = rocketMqProperties.getExtraConsumer()[consumerPropertiesIndex];
            this.messageListenerBeanId = "extraBootRocketMqMessageListener" + consumerPropertiesIndex;
        }
    }

    /**
     * Does nothing if already started. If the listener bean is missing, it logs and returns with
     * started still false, so a later Eureka UP event calls it again.
     */
    public synchronized void startRun() throws MQClientException {
        if(started){
            log.warn("rocketmq consumer have already started, please don't call start again");
            return ;
        }
        MessageListener rocketMqMessageListener;
        try {
            rocketMqMessageListener = applicationContext
                    .getBean(messageListenerBeanId, MessageListener.class);
        } catch (NoSuchBeanDefinitionException e) {
            // The IllegalStateException only carries a stack trace into the log; it is not thrown,
            // so a missing listener does not stop the context from starting.
            log.error("", new IllegalStateException("bean id:[" + messageListenerBeanId + "] class:[" + MessageListenerConcurrently.class.getName() + "] is not exist in spring's context, 请声明，否则不会启用rocketmq消费!!!，请参考: http://git.example/basic_platform/spring-boot-ext/wikis/Starter%E7%89%B9%E6%80%A7/_rocketmq%E3%80%90%E5%BC%80%E6%BA%90RocketMQ%E3%80%91"));
            return;
        }

        // A fresh client object is built on every start, which lets the consumer be started again
        // after shutdown.
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(consumerProperties.getGroup());
        consumer.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
        consumer.setMaxReconsumeTimes(consumerProperties.getMaxReconsumeTimes());
        // Thread settings apply only when the configured count is positive; otherwise the client
        // defaults stay. A count of 10 gives min 10 and max 64, and a count of 100 gives min 100
        // and max 100.
        if (consumerProperties.getConsumeThreadNums() > 0) {
            consumer.setConsumeThreadMin(consumerProperties.getConsumeThreadNums());
            consumer.setConsumeThreadMax(Math.max(consumerProperties.getConsumeThreadNums(),64));
        }
        consumer.setMessageModel(consumerProperties.getMessageModelEnum());
        consumer.setConsumeMessageBatchMaxSize(consumerProperties.getConsumeMessageBatchMaxSize());

        String topics = consumerProperties.getTopics();
        // Topics must be non-null and are split on commas without trimming, so "a,b" subscribes to
        // "a" and "b". The "*" expression accepts every tag.
        String[] topicArr = topics.split(",");
        for (String topic : topicArr) {
            consumer.subscribe(topic,"*");
        }

        // The concurrent interface is checked first. The project's wrapper listeners also receive
        // this slot's consumer properties after registration.
        if (rocketMqMessageListener instanceof MessageListenerConcurrently) {
            consumer.registerMessageListener((MessageListenerConcurrently) rocketMqMessageListener);
            if(rocketMqMessageListener instanceof MessageListenerConcurrentlyWrapper){
                ((MessageListenerConcurrentlyWrapper)rocketMqMessageListener).setConsumerProperties(consumerProperties);
            }
        } else if (rocketMqMessageListener instanceof MessageListenerOrderly) {
            consumer.registerMessageListener((MessageListenerOrderly) rocketMqMessageListener);
            if(rocketMqMessageListener instanceof MessageListenerOrderlyWrapper){
                ((MessageListenerOrderlyWrapper)rocketMqMessageListener).setConsumerProperties(consumerProperties);
            }
        }

        // Stored before start() so shutdown can reach the client; the flag is set only after
        // start() succeeds.
        rocketMqConsumer = consumer;
        rocketMqConsumer.start();
        started = true;
    }

    /**
     * Does nothing when not started. Clearing the flag at the end lets startRun build a new
     * consumer later.
     */
    public synchronized void shutdown() {
        if(!started){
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
     * Waits for the consumer's internal consume thread pool (reached by reflection) to terminate.
     */
    private void awaitShutdown(DefaultMQPushConsumer defaultMQPushConsumer, int awaitMaxSeconds) {
        // Follows the client's private fields by name: defaultMQPushConsumerImpl, then
        // consumeMessageService, then consumeExecutor. This reaches the pool that runs the
        // listener, so shutdown can wait for in-flight messages.
        Field fieldDefaultMQPushConsumerImpl = ReflectionUtils.findField(defaultMQPushConsumer.getClass(),
                "defaultMQPushConsumerImpl");
        fieldDefaultMQPushConsumerImpl.setAccessible(true);
        Object defaultMQPushConsumerImpl = ReflectionUtils.getField(fieldDefaultMQPushConsumerImpl,
                defaultMQPushConsumer);
        Field fieldConsumeMessageService = ReflectionUtils.findField(defaultMQPushConsumerImpl.getClass(),
                "consumeMessageService");
        fieldConsumeMessageService.setAccessible(true);
        Object consumeMessageService = ReflectionUtils.getField(fieldConsumeMessageService, defaultMQPushConsumerImpl);
        Field fieldConsumeExecutor = ReflectionUtils.findField(consumeMessageService.getClass(),
                "consumeExecutor");
        fieldConsumeExecutor.setAccessible(true);
        ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) ReflectionUtils.getField(fieldConsumeExecutor,
                consumeMessageService);
        try {
            // The boolean result is ignored, so shutdown returns after at most awaitMaxSeconds
            // even if tasks are still running.
            consumeExecutor.awaitTermination(awaitMaxSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Synchronized so the event handler reads the flag under the same lock that startRun and
     * shutdown write it under.
     */
    synchronized boolean isStarted(){
        return started;
    }

    @EventListener(EurekaInstanceChangedEvent.class)
    public void onEurekaInstanceChanged(EurekaInstanceChangedEvent event) throws MQClientException {
        InstanceInfo.InstanceStatus currentInstanceStatus = null;
        String weight = null;
        // Only events that name this application trigger a registry lookup; otherwise status and
        // weight stay null and neither branch below runs.
        if(event.getAppNames().contains(currentAppName) && eurekaClient.getApplication(currentAppName) != null){
            List<InstanceInfo> instances = eurekaClient.getApplication(currentAppName).getInstancesAsIsFromEureka();
            for (InstanceInfo info : instances) {
                // The local instance is found by local IP and server port; a missing "weight"
                // entry counts as "100". If several entries match, the last one wins.
                if(NetUtils.getLocalIp().equals(info.getIPAddr()) && serverPort==info.getPort()){
                    currentInstanceStatus = info.getStatus();
                    weight = info.getMetadata().getOrDefault("weight", "100");
                }
            }
        }

        // Weight "0" stops consumption even when the status is UP; for example, UP with weight "0"
        // takes this branch and calls shutdown.
        if(currentInstanceStatus==InstanceInfo.InstanceStatus.OUT_OF_SERVICE || "0".equals(weight)){
            if(isStarted()){
                log.info("检测到当前实例被禁用(或权重调为0), 停止本实例的rocketmq消费");
                shutdown();
            }
        }else if(currentInstanceStatus==InstanceInfo.InstanceStatus.UP && !"0".equals(weight)){
            if(!isStarted()){
                log.info("检测到当前实例被重新启用且权重大于0, 重新开始本实例的rocketmq消费");
                startRun();
            }
        }
    }

    @Override
    public void stop() {
        // Lifecycle stop from EarlyClose reuses shutdown, so consumption also ends when the
        // context closes.
        shutdown();
    }

    @Override
    public int getPhase() {
        return 1;
    }
}
