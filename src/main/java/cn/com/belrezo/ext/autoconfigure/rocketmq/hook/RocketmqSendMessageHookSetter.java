/*
 * Attaches every SendMessageHook bean to the internal implementation of every DefaultMQProducer
 * bean in the context. Spring calls it once, after all singletons are created, so both producers
 * and hooks exist by then.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.hook;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class RocketmqSendMessageHookSetter implements SmartInitializingSingleton {
    @Resource
    private ApplicationContext applicationContext;

    /**
     * Optional injection: with no hook beans this field stays null, which the check below handles.
     */
    @Autowired(required = false)
    private List<SendMessageHook> sendMessageHooks;


    @Override
    public void afterSingletonsInstantiated() {
        if (sendMessageHooks == null || sendMessageHooks.isEmpty()) {
            return;
        }

        Map<String, DefaultMQProducer> producers = applicationContext.getBeansOfType(DefaultMQProducer.class);
        for (DefaultMQProducer producer : producers.values()) {
            DefaultMQProducerImpl impl = producer.getDefaultMQProducerImpl();
            // Each hook is registered on each producer, so two hooks and three producers make six
            // registrations.
            for (SendMessageHook hook : sendMessageHooks) {
                impl.registerSendMessageHook(hook);
            }
        }
    }
}
