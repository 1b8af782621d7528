package cn.com.belrezo.ext.stream.binding;

import cn.com.belrezo.ext.stream.annotation.StreamListener;
import cn.com.belrezo.ext.stream.channel.ChannelFactoryBean;
import cn.com.belrezo.ext.stream.channel.ChannelKey;
import cn.com.belrezo.ext.stream.channel.ChannelType;
import cn.com.belrezo.ext.stream.config.SpringIntegrationProperties;

import javax.annotation.Resource;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.handler.annotation.support.DefaultMessageHandlerMethodFactory;

/**
 * Subscribes one StreamListenerMessageHandler for each StreamListener method of the beans in the
 * StreamListenerScan packages to the input channel of the method's binding.
 */
public class StreamListenerSubscriber implements SmartInitializingSingleton {

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private CompositeMessageConverter compositeMessageConverter;
    @Resource
    private SpringIntegrationProperties springIntegrationProperties;

    /**
     * Runs once all singletons exist, so every listener bean and every channel bean can be looked
     * up.
     */
    @Override
    public void afterSingletonsInstantiated() {
        // Payloads are converted to the method's parameters by the converter StreamTemplate sends
        // with.
        DefaultMessageHandlerMethodFactory methodFactory = new DefaultMessageHandlerMethodFactory();
        methodFactory.setMessageConverter(compositeMessageConverter);
        // The factory is created outside the container, so it must be initialized here before it
        // can create handler methods.
        methodFactory.afterPropertiesSet();
        for (String beanName : applicationContext.getBeanDefinitionNames()) {
            Class<?> type = applicationContext.getType(beanName);
            // A class matches only within a scan package or its subpackages. Example: package
            // "a.b" matches "a.b.C" and "a.b.c.D" but not "a.bc.D".
            if (type == null || StreamListenerScanRegistrar.getScanPackages().stream().noneMatch(p -> type.getName().startsWith(p + "."))) {
                continue;
            }
            // An empty output gives no output channel name, so no output channel is set for that
            // method.
            MethodIntrospector.selectMethods(type, (MethodIntrospector.MetadataLookup<StreamListener>) m -> AnnotationUtils.findAnnotation(m, StreamListener.class))
                    .forEach((method, listener) -> subscribe(listener.value(), new StreamListenerHandlerMethodMapping(applicationContext.getBean(beanName), method,
                            listener.output().isEmpty() ? null : ChannelFactoryBean.getBeanNameByBindingName(new ChannelKey(listener.output(), ChannelType.OUTPUT))), methodFactory));
        }
    }

    /**
     * getBean fails when the binding has no input channel bean, so a listener on such a binding
     * stops startup.
     */
    private void subscribe(String bindingName, StreamListenerHandlerMethodMapping mapping, DefaultMessageHandlerMethodFactory methodFactory) {
        StreamListenerMessageHandler handler = new StreamListenerMessageHandler(methodFactory.createInvocableHandlerMethod(mapping.getTargetBean(), mapping.getMethod()),
                true, springIntegrationProperties.getMessageHandlerNotPropagatedHeaders());
        // The bean factory lets the handler resolve its output channel name to a bean.
        handler.setBeanFactory(applicationContext);
        // Without an output channel a non-void result has nowhere to go and the handler fails.
        if (mapping.getOutputChannel() != null) {
            handler.setOutputChannelName(mapping.getOutputChannel());
        }
        handler.afterPropertiesSet();
        // The input channel exists only for a binding whose consumer is enabled.
        applicationContext.getBean(ChannelFactoryBean.getBeanNameByBindingName(new ChannelKey(bindingName, ChannelType.INPUT)), SubscribableChannel.class)
                .subscribe(handler);
    }
}
