/*
 * Reads rocketmq.talrevex straight from the environment while bean definitions are registered, and
 * adds one container definition per enabled consumer. Starting is deferred to
 * MainContextRefreshedEvent, when each container found in the event's context is started unless it
 * is already running.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationListener;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * Registers one TalrevexRocketmqListenerContainer for each enabled consumer of
 * TalrevexRocketMqProperties, and starts them all once the main context is refreshed.
 */
public class TalrevexRocketmqListenerContainerFactory implements BeanDefinitionRegistryPostProcessor,
        EnvironmentAware, ApplicationListener<MainContextRefreshedEvent> {

    /**
     * Supplied by Spring when this processor is created, which is before
     * postProcessBeanDefinitionRegistry reads it.
     */
    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        // Binding from the environment is needed because no properties beans exist yet at this
        // stage. With nothing under the prefix the defaults apply, and the main consumer's enable
        // stays false.
        TalrevexRocketMqProperties properties = Binder.get(environment)
                .bind(TalrevexRocketMqProperties.PREFIX, TalrevexRocketMqProperties.class)
                .orElseGet(TalrevexRocketMqProperties::new);
        register(registry, properties.getConsumer(), null);
        List<ConsumerProperties> extraConsumers = properties.getExtraConsumer();
        // An extra keeps its list position as its index even when earlier extras are disabled, so
        // extraConsumer[2] is registered with index 2.
        for (int i = 0; i < extraConsumers.size(); i++) {
            register(registry, extraConsumers.get(i), i);
        }
    }

    private void register(BeanDefinitionRegistry registry, ConsumerProperties consumerProperties, Integer index) {
        if (consumerProperties == null || !consumerProperties.isEnable()) {
            return;
        }
        // Example: the main consumer is registered as the container's full class name plus
        // "_consumer", and extra 1 as that name plus "_extraConsumer1"; index stays null for the
        // main consumer.
        String beanName = TalrevexRocketmqListenerContainer.class.getName() + "_" + (index == null ? "consumer" : "extraConsumer" + index);
        registry.registerBeanDefinition(beanName, BeanDefinitionBuilder.genericBeanDefinition(TalrevexRocketmqListenerContainer.class)
                .addPropertyValue("consumerProperties", consumerProperties)
                .addPropertyValue("index", index)
                .getBeanDefinition());
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    @Override
    public void onApplicationEvent(MainContextRefreshedEvent event) {
        for (TalrevexRocketmqListenerContainer container : event.getApplicationContext().getBeansOfType(TalrevexRocketmqListenerContainer.class).values()) {
            // The running check keeps a repeated event from starting a container twice.
            if (!container.isRunning()) {
                container.start();
            }
        }
    }
}
