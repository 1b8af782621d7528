/*
 * Decorator that forwards every orderly consumeMessage call and its status to the wrapped listener
 * unchanged. It also carries the bean name fixed at construction and consumer settings attached
 * after construction.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.grouping;

import cn.com.belrezo.ext.autoconfigure.rocketmq.RocketMqProperties;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * An orderly listener bean together with its bean name and the settings of the consumer it is
 * registered with.
 */
public class MessageListenerOrderlyWrapper implements MessageListenerOrderly {

    private final MessageListenerOrderly delegate;

    private final String beanName;

    /**
     * Mutable, and null until setConsumerProperties is called, so readers must allow for null.
     */
    private RocketMqProperties.ConsumerProperties consumerProperties;

    /**
     * Neither argument is checked for null.
     */
    public MessageListenerOrderlyWrapper(MessageListenerOrderly delegate, String beanName) {
        this.delegate = delegate;
        this.beanName = beanName;
    }

    @Override
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
        // Exceptions and the returned status come straight from the delegate.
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
