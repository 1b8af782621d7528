/*
 * Builds and runs one RocketMQ push consumer from one ConsumerProperties entry. The setters supply
 * the properties and an index. afterPropertiesSet then creates the DefaultMQPushConsumer from them
 * and the shared name server, subscribes it to every listed topic, and attaches the
 * MessageListener bean whose name derives from the index. Start and stop go through
 * SmartLifecycle, but auto-startup is off, so Spring does not start the container on refresh and
 * start must be called explicitly. The required call order is setConsumerProperties, then
 * afterPropertiesSet, then start.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex;

import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.MessageListenerConcurrentlyWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.MessageListenerOrderlyWrapper;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.spring.annotation.MessageModel;
import org.apache.rocketmq.spring.autoconfigure.RocketMQProperties;
import org.apache.rocketmq.spring.support.RocketMQListenerContainer;
import org.apache.rocketmq.spring.support.RocketMQUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.util.Assert;

/**
 * 多个DefaultMQPushConsumer---对应--->不同的ConsumerProperties
 * 一个DefaultMQPushConsumer-----对应---->一个RocketmqListener
 *
 *
 */
public class TalrevexRocketmqListenerContainer implements InitializingBean, RocketMQListenerContainer, SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(TalrevexRocketmqListenerContainer.class);
    /**
     * Listener bean name used when no index is set; buildBeanName appends the index to PREFIX
     * otherwise.
     */
    private static final String DEFAULT = "bootRocketMqMessageListener";
    private static final String PREFIX = "extraBootRocketMqMessageListener";

    /*
     * 以下是要填充的字段
     */
    @Resource
    private ApplicationContext applicationContext;
    /**
     * Supplies the name server address, which is read from the shared RocketMQ properties rather
     * than from consumerProperties.
     */
    @Resource
    private RocketMQProperties rocketMqProperties;
    //进行配置
    private ConsumerProperties consumerProperties;

    /*
     * 以下字段是从ConsumerProperties读取的
     */
    //标志着使用的是DuibaRocketMqProperties的哪个ConsumerProperties
    private Integer index;
    private String consumerGroup;
    /**
     * Default thread cap, also used when the properties leave the thread count null.
     */
    private int consumeThreadMax = 64;

    /*
     * 以下字段是自己核心的作用产生的
     */
    private DefaultMQPushConsumer consumer;
    private boolean running;
    private MessageModel messageModel;

    public ConsumerProperties getConsumerProperties() {
        return consumerProperties;
    }

    /**
     * Must run before afterPropertiesSet, which relies on the consumerGroup, consumeThreadMax and
     * messageModel copied here. A null consumeThreadNums falls back to 64.
     */
    public void setConsumerProperties(ConsumerProperties consumerProperties) {
        this.consumerProperties = consumerProperties;
        //提取到外面方便使用
        this.consumerGroup = consumerProperties.getGroup();
        this.consumeThreadMax = Optional.ofNullable(consumerProperties.getConsumeThreadNums()).orElse(64);
        this.messageModel = consumerProperties.getMessageModel();
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    public DefaultMQPushConsumer getConsumer() {
        return consumer;
    }

    public void setConsumer(DefaultMQPushConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Shuts the consumer down whenever one was built, even if start was never called, and clears
     * the running flag.
     */
    @Override
    public void destroy() {
        this.setRunning(false);
        if (Objects.nonNull(consumer)) {
            consumer.shutdown();
        }
        log.info("container destroyed, {}", this.toString());
    }


    /**
     * Returning false keeps Spring from starting this container on context refresh; whoever owns
     * it has to call start.
     */
    @Override
    public boolean isAutoStartup() {
        return false;
    }

    /**
     * Asynchronous stop variant: it stops synchronously, then runs the callback so the lifecycle
     * processor knows shutdown has finished.
     */
    @Override
    public void stop(Runnable callback) {
        this.stop();
        callback.run();
    }

    /**
     * Requires afterPropertiesSet to have built the consumer. A client start failure is rethrown
     * as IllegalStateException before the running flag is set, so the flag stays false.
     */
    @Override
    public void start() {
        if (this.isRunning()) {
            throw new IllegalStateException("container already running. " + this.toString());
        }
        try {
            consumer.start();
        } catch (MQClientException e) {
            throw new IllegalStateException("Failed to start RocketMQ push consumer", e);
        }
        this.setRunning(true);
        log.info("running container: {}", this.toString());
    }

    @Override
    public void stop() {
        // When not running, this does nothing, so a second stop or a stop before start has no
        // effect.
        if (this.isRunning()) {
            if (Objects.nonNull(consumer)) {
                consumer.shutdown();
            }
            setRunning(false);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * The highest phase, so among SmartLifecycle beans this container starts last and stops first.
     */
    @Override
    public int getPhase() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checked in this order; the first missing value stops initialization through Spring's
        // Assert before any consumer is built.
        Assert.notNull(consumerGroup, "Property 'consumerGroup' is required");
        Assert.notNull(rocketMqProperties.getNameServer(), "Property 'nameServer' is required");
        Assert.notNull(consumerProperties.getTopics(), "Property 'topic' is required");

        consumer = new DefaultMQPushConsumer(consumerGroup, false);
        consumer.setInstanceName(RocketMQUtil.getInstanceName(rocketMqProperties.getNameServer()));
        consumer.setNamesrvAddr(rocketMqProperties.getNameServer());
        consumer.setConsumeThreadMax(this.consumeThreadMax);
        consumer.setConsumeMessageBatchMaxSize(consumerProperties.getConsumeMessageBatchMaxSize());
        // Keeps the minimum thread count no higher than the configured maximum; for example, a
        // maximum of 10 against a larger minimum lowers the minimum to 10.
        if (this.consumeThreadMax < consumer.getConsumeThreadMin()) {
            consumer.setConsumeThreadMin(this.consumeThreadMax);
        }

        //设置最大重试次数
        int maxReconsumeTimes = consumerProperties.getMaxReconsumeTimes();
        consumer.setMaxReconsumeTimes(maxReconsumeTimes);

        //设置消息模式
        switch (this.messageModel) {
            case BROADCASTING: {
                consumer.setMessageModel(org.apache.rocketmq.common.protocol.heartbeat.MessageModel.BROADCASTING);
                break;
            }
            case CLUSTERING: {
                consumer.setMessageModel(org.apache.rocketmq.common.protocol.heartbeat.MessageModel.CLUSTERING);
                break;
            }
            default: {
                throw new IllegalArgumentException("Property 'messageModel' was wrong.");
            }
        }

        //topics 由逗号分隔
        String topics = consumerProperties.getTopics();
        // For example, "a,b" subscribes to "a" and "b", where "*" means all tags. Entries are used
        // as written, without trimming.
        String[] topicArr = topics.split(",");
        for (String topic : topicArr) {
            consumer.subscribe(topic, "*");
        }

        //这里使用spring内部处理，如果没有申明，就直接抛异常，这样就满足不申明就不启用
        String messageListenerBeanId = buildBeanName(index);
        MessageListener rocketMqMessageListener;
        try {
            rocketMqMessageListener = applicationContext.getBean(messageListenerBeanId, MessageListener.class);
        } catch (NoSuchBeanDefinitionException e) {
            throw new IllegalStateException("bean id:[" + messageListenerBeanId + "]" + " class:[org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently]" +
                    " is not exist in spring's context, " +
                    "请声明，否则不会启用rocketmq消费!!!，请参考: http://git.example/basic_platform/spring-boot-ext/wikis/Starter%E7%89%B9%E6%80%A7/_rocketmq%E3%80%90%E5%BC%80%E6%BA%90RocketMQ%E3%80%91");
        }

        // The concurrent check comes first, so a bean implementing both interfaces is registered
        // as concurrent. Wrapper listeners also receive this container's ConsumerProperties after
        // registration.
        if (rocketMqMessageListener instanceof MessageListenerConcurrently) {
            this.consumer.registerMessageListener((MessageListenerConcurrently) rocketMqMessageListener);
            if (rocketMqMessageListener instanceof MessageListenerConcurrentlyWrapper) {
                ((MessageListenerConcurrentlyWrapper) rocketMqMessageListener).setConsumerProperties(this.consumerProperties);
            }
        } else if (rocketMqMessageListener instanceof MessageListenerOrderly) {
            this.consumer.registerMessageListener((MessageListenerOrderly) rocketMqMessageListener);
            if (rocketMqMessageListener instanceof MessageListenerOrderlyWrapper) {
                ((MessageListenerOrderlyWrapper) rocketMqMessageListener).setConsumerProperties(this.consumerProperties);
            }
        }
    }


    /**
     * For example, null gives "bootRocketMqMessageListener" and 2 gives
     * "extraBootRocketMqMessageListener2".
     */
    public String buildBeanName(Integer index) {
        if (Objects.isNull(index)) {
            return DEFAULT;
        } else {
            return PREFIX + index;
        }
    }
}
