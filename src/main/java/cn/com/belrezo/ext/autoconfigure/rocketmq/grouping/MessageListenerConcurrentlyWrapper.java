/*
 * Decorator that forwards every consumeMessage call and its status to the wrapped listener
 * unchanged. It also carries the bean name fixed at construction and consumer settings that are
 * attached after construction.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.grouping;

import cn.com.belrezo.ext.autoconfigure.rocketmq.RocketMqProperties;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * A concurrent listener bean together with its bean name and the settings of the consumer it is
 * registered with.
 */
public class MessageListenerConcurrentlyWrapper implements MessageListenerConcurrently {

    private final MessageListenerConcurrently delegate;

    private final String beanName;

    /**
     * Mutable, and null until setConsumerProperties is called, so readers must allow for null.
     */
    private RocketMqProperties.ConsumerProperties consumerProperties;

    /**
     * Neither argument is checked for null.
     */
    public MessageListenerConcurrentlyWrapper(MessageListenerConcurrently delegate, String beanName) {
        this.delegate = delegate;
        this.beanName = beanName;
    }

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
        // No extra handling: exceptions and the returned status come straight from the delegate.
        return delegate.consumeMessage(msgs, context);
    }

    public String getBeanName() {
        return beanName;
    }

    public RocketMqProperties.ConsumerProperties getConsumerProperties() {
        return consumerProperties;
    }

    public void setConsumerProperties(RocketMqProperties.ConsumerProperties consumerProperties) {
        this.consumerProperties = consumerProperties;
    }
}
