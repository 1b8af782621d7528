/*
 * Swaps listener beans for wrappers only in the after-initialization phase; the before phase
 * returns each bean as given, and getOrder sets this processor's place among the others.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.MessageListenerConcurrentlyWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.grouping.MessageListenerOrderlyWrapper;

import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;

/**
 * Wraps each concurrent or orderly MessageListener bean so that the consumer can hand it its
 * settings and the service-group post-processor can find its bean name. Runs before that
 * post-processor.
 */
public class RocketmqMessageListenerPostProcessor implements SpecifiedBeanPostProcessor<MessageListener> {

    @Override
    public Class<MessageListener> getBeanType() {
        return MessageListener.class;
    }

    @Override
    public Object postProcessBeforeInitialization(MessageListener bean, String beanName) {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(MessageListener bean, String beanName) {
        // A bean that implements both listener interfaces gets the concurrent wrapper, because
        // that check comes first; the returned wrapper is what the context holds in place of the
        // bean.
        if (bean instanceof MessageListenerConcurrently) {
            return new MessageListenerConcurrentlyWrapper((MessageListenerConcurrently) bean, beanName);
        } else if (bean instanceof MessageListenerOrderly) {
            return new MessageListenerOrderlyWrapper((MessageListenerOrderly) bean, beanName);
        }
        return bean;
    }

    @Override
    public int getOrder() {
        // Lower values run earlier under Spring's ordering rules; -1 is what puts this ahead of
        // the service-group processor.
        return -1;
    }
}
