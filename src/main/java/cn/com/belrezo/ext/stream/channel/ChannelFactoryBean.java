package cn.com.belrezo.ext.stream.channel;

import cn.com.belrezo.ext.stream.config.BindingProperties;
import cn.com.belrezo.ext.stream.config.BindingServiceProperties;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.messaging.support.ExecutorSubscribableChannel;

/**
 * 通道工厂: 为每个启用的生产者注册一个 ProducerMessageChannel, 为每个启用的消费者注册一个 ExecutorSubscribableChannel,
 * bean 名称由 getBeanNameByBindingName 给出
 */
public class ChannelFactoryBean implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {

    private Environment environment;

    /**
     * Example: binding "orders" gives "ordersOutputChannel" and "ordersInputChannel". The
     * subscriber builds the same names, so both sides must keep this scheme.
     */
    public static String getBeanNameByBindingName(ChannelKey key) {
        return key.getBindingName() + (key.getChannelType() == ChannelType.OUTPUT ? "OutputChannel" : "InputChannel");
    }

    @Override
    public void postProcessBeanDefinitionRegistry(@NotNull BeanDefinitionRegistry registry) throws BeansException {
        // Bound straight from the Environment because registry post-processing runs before
        // @ConfigurationProperties beans exist. Without stream properties, a default instance is
        // created.
        BindingServiceProperties properties = Binder.get(environment)
                .bindOrCreate(BindingServiceProperties.STREAM_PREFIX, BindingServiceProperties.class);
        for (Map.Entry<String, BindingProperties> entry : properties.getBindings().entrySet()) {
            if (entry.getValue().getProducer().getEnable()) {
                registry.registerBeanDefinition(getBeanNameByBindingName(new ChannelKey(entry.getKey(), ChannelType.OUTPUT)),
                        new RootBeanDefinition(ProducerMessageChannel.class));
            }
            if (entry.getValue().getConsumer().getEnable()) {
                // With no executor set, an ExecutorSubscribableChannel calls its subscribers on
                // the sending thread.
                registry.registerBeanDefinition(getBeanNameByBindingName(new ChannelKey(entry.getKey(), ChannelType.INPUT)),
                        new RootBeanDefinition(ExecutorSubscribableChannel.class));
            }
        }
    }

    @Override
    public void postProcessBeanFactory(@NotNull ConfigurableListableBeanFactory beanFactory) throws BeansException {
        //NOOP
    }

    @Override
    public void setEnvironment(@NotNull Environment environment) {
        // Set through EnvironmentAware before the container calls
        // postProcessBeanDefinitionRegistry.
        this.environment = environment;
    }
}
