/*
 * Builds each configured channel binding once the application has started, and stops them all on
 * shutdown. As an ApplicationRunner it calls createBinding, which walks the configured bindings.
 * For each enabled producer or consumer side, it looks up the binder by name, asks it for a
 * handler or endpoint, and wraps that in a Binding together with the channel bean. It then caches
 * the binding under a ChannelKey, publishes a ChannelBindingEvent and calls doBinding. getBinding
 * returns cached bindings to other code, and destroy stops every cached one.
 */
package cn.com.belrezo.ext.stream.binding;

import cn.com.belrezo.ext.stream.binder.Binder;
import cn.com.belrezo.ext.stream.binder.BinderMessageHandler;
import cn.com.belrezo.ext.stream.binder.BinderMessageProducer;
import cn.com.belrezo.ext.stream.channel.ChannelFactoryBean;
import cn.com.belrezo.ext.stream.channel.ChannelKey;
import cn.com.belrezo.ext.stream.channel.ChannelType;
import cn.com.belrezo.ext.stream.channel.ProducerMessageChannel;
import cn.com.belrezo.ext.stream.config.BindingProperties;
import cn.com.belrezo.ext.stream.config.BindingServiceProperties;
import cn.com.belrezo.ext.stream.config.ConsumerProperties;
import cn.com.belrezo.ext.stream.config.ProducerProperties;
import cn.com.belrezo.ext.stream.configuration.BinderTypeRegistry;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.messaging.support.AbstractMessageChannel;

public class BindingService implements DisposableBean, ApplicationRunner, Ordered {

    private static final Logger log = LoggerFactory.getLogger(BindingService.class);

    /**
     * Keyed by binding name plus direction, so one binding name can hold an OUTPUT entry and an
     * INPUT entry; the concurrent map lets getBinding read from other threads while entries are
     * added.
     */
    private final Map<ChannelKey, Binding> bindingCache = Maps.newConcurrentMap();

    @Resource
    private BindingServiceProperties bindingServiceProperties;

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private BinderTypeRegistry binderTypeRegistry;


    /**
     * Synchronized together with the emptiness check, so a repeat call returns without rebinding.
     * If the first run cached nothing, because no side was enabled, a later call scans again.
     */
    private synchronized void createBinding() {
        if (!bindingCache.isEmpty()) {
            return;
        }
        Map<String, BindingProperties> bindingPropertiesMap = bindingServiceProperties.getBindings();
        for (String bindingName : bindingPropertiesMap.keySet()) {
            BindingProperties bindingProperties = bindingPropertiesMap.get(bindingName);

            ProducerProperties producerProperties = bindingProperties.getProducer();
            // A binding with both sides enabled is bound twice, once as OUTPUT and once as INPUT,
            // each under its own ChannelKey.
            if (producerProperties.getEnable()) {
                ChannelKey channelKey = new ChannelKey();
                channelKey.setChannelType(ChannelType.OUTPUT);
                channelKey.setBindingName(bindingName);
                this.bindProducer(channelKey);
            }

            ConsumerProperties consumerProperties = bindingProperties.getConsumer();
            if (consumerProperties.getEnable()) {
                ChannelKey channelKey = new ChannelKey();
                channelKey.setChannelType(ChannelType.INPUT);
                channelKey.setBindingName(bindingName);
                this.bindConsumer(channelKey);
            }

        }
    }


    /**
     * Receives the event published in bindProducer and bindConsumer and only logs the key. With
     * Spring's default multicaster this happens synchronously, before doBinding runs.
     */
    @EventListener(value = ChannelBindingEvent.class)
    public void channelBindingSubscribable(ChannelBindingEvent event) {
        log.info(event.getChannelKey() + "绑定完成");
    }


    /**
     * Throws NullPointerException with the key in its message instead of returning null when
     * nothing is cached, for example before run has executed or for a disabled side.
     */
    public Binding getBinding(ChannelKey key) {
        if (!bindingCache.containsKey(key)) {
            throw new NullPointerException(key + "对应的通道不存在");
        }
        return bindingCache.get(key);
    }


    /**
     * binding producer
     *
     * @param key channelKey
     */
    private void bindProducer(ChannelKey key) {
        Map<String, BindingProperties> bindings = bindingServiceProperties.getBindings();
        BindingProperties bindingProperties = bindings.get(key.getBindingName());
        // Copies the map key into the properties so the binder can see which binding it serves;
        // this changes the shared configuration object.
        bindingProperties.setBindingName(key.getBindingName());
        //find binder by binderName
        Binder binder = this.findBinder(bindingProperties.getBinder());
        // create MessageHandler
        BinderMessageHandler messageHandler = binder.createProducerMessageHandler(bindingProperties);
        // binding
        ProducerBinding binding = new ProducerBinding();
        binding.setMessageHandler(messageHandler);
        // set outputChannel
        String producerChannelBeanName = ChannelFactoryBean.getBeanNameByBindingName(key);
        // ChannelFactoryBean derives the channel bean name from the key. The bean must exist and
        // be a ProducerMessageChannel, otherwise getBean throws and startup fails.
        ProducerMessageChannel channel = applicationContext.getBean(producerChannelBeanName, ProducerMessageChannel.class);
        binding.setMessageChannel(channel);
        //进行缓存
        bindingCache.put(key, binding);
        //publish bindingReady event
        ChannelBindingEvent event = new ChannelBindingEvent();
        event.setChannelKey(key);
        applicationContext.publishEvent(event);
        binding.doBinding();
    }


    /**
     * binding consumer
     *
     * @param key channelKey
     */
    private void bindConsumer(ChannelKey key) {
        Map<String, BindingProperties> bindings = bindingServiceProperties.getBindings();
        BindingProperties bindingProperties = bindings.get(key.getBindingName());
        bindingProperties.setBindingName(key.getBindingName());
        //find binder by binderName
        Binder binder = this.findBinder(bindingProperties.getBinder());
        // create MessageProducer
        BinderMessageProducer messageProducer = binder.createConsumerEndpoint(bindingProperties);
        // binding
        SubscribableBinding subscribableBinding = new SubscribableBinding();
        subscribableBinding.setMessageProducer(messageProducer);
        // set outputChannel
        String consumerChannelBeanName = ChannelFactoryBean.getBeanNameByBindingName(key);
        // Unlike the producer side, this accepts any AbstractMessageChannel subtype.
        AbstractMessageChannel channel = applicationContext.getBean(consumerChannelBeanName, AbstractMessageChannel.class);
        subscribableBinding.setMessageChannel(channel);
        //cache binding
        bindingCache.put(key, subscribableBinding);
        //publish bindingReady event
        ChannelBindingEvent event = new ChannelBindingEvent();
        event.setChannelKey(key);
        applicationContext.publishEvent(event);
        // Sets the channel as the endpoint's output and calls init. A failure there is rethrown
        // out of createBinding, so the remaining bindings in the loop are never created.
        subscribableBinding.doBinding();
    }


    @Override
    public void destroy() {
        // Stops bindings in the map's unspecified iteration order; SubscribableBinding.stop logs
        // and swallows its own failures.
        for (Binding binding : bindingCache.values()) {
            binding.stop();
        }
    }


    private Binder findBinder(String binderName) {
        String beanName = binderTypeRegistry.findBeanNameByBinderType(binderName);
        return applicationContext.getBean(beanName, Binder.class);
    }

    @Override
    public void run(ApplicationArguments args) {
        // Bindings are created only when ApplicationRunner beans run after the context refresh, so
        // channel and binder beans must already exist by then.
        this.createBinding();
    }

    @Override
    public int getOrder() {
        // Runs ahead of runners with a larger order value, including runners that declare no
        // order.
        return -10;
    }
}
