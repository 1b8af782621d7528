/*
 * Auto-configures RocketMQ clients once the producer class is on the classpath. A started producer
 * bean is created only when its enable property is "true". Consumer wrappers, one primary and up
 * to three extras each gated by its own enable property, are created unstarted. They are all
 * started together after the main context refresh event, when their listener beans are available.
 * A listener bean post-processor is always registered with the consumer section, and a Sleuth
 * tracing aspect is added when Brave and AspectJ are also present.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import brave.Span;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.util.Map;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;

@Configuration
@ConditionalOnClass(DefaultMQProducer.class)
@EnableConfigurationProperties(RocketMqProperties.class)
public class RocketMqAutoConfiguration {


    /**
     * Base for the nested configurations so they share the bound RocketMqProperties.
     */
    protected abstract static class RocketMqClientConfiguration {
        @Autowired
        protected RocketMqProperties rocketMqProperties;

    }

    /**
     * The producer is off unless the enable property is exactly "true", and it is skipped when a
     * bean named "rocketMqProducer" already exists.
     */
    @Configuration
    @ConditionalOnClass(DefaultMQProducer.class)
    @ConditionalOnMissingBean(name = "rocketMqProducer")
    @ConditionalOnProperty(name = "talrevex.rocketmq.producer.enable", havingValue = "true", matchIfMissing = false)
    protected static class RocketMqProducerConfigurator extends RocketMqClientConfiguration {

        /**
         * The producer is started before it is returned, and its shutdown method runs when the
         * context destroys the bean.
         */
        @Bean(name = "rocketMqProducer", destroyMethod = "shutdown")
        public DefaultMQProducer rocketMqProducer() throws MQClientException {
            DefaultMQProducerWrapper p = new DefaultMQProducerWrapper();
            p.setProducerGroup(rocketMqProperties.getProducer().getGroup());
            p.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
            p.setSendMsgTimeout(rocketMqProperties.getProducer().getSendMsgTimeoutMillis());
            p.start();
            return p;
        }
    }

    @Configuration
    @ConditionalOnClass(DefaultMQPushConsumer.class)
    protected static class RocketMqConsumerConfigurator extends RocketMqClientConfiguration {


        @Bean
        public static SpecifiedBeanPostProcessor<MessageListener> rocketmqMessageListenerPostProcessor(){
            return new RocketmqMessageListenerPostProcessor();
        }


        /**
         * Index -1 makes the wrapper use the primary consumer settings and the
         * "bootRocketMqMessageListener" bean.
         */
        @Bean(name = "rocketMqConsumer")
        @ConditionalOnMissingBean(name = "rocketMqConsumer")
        @ConditionalOnProperty(name = "talrevex.rocketmq.consumer.enable", havingValue = "true", matchIfMissing = false)
        public DefaultMQPushConsumerWrapper rocketMqConsumer() {
            return new DefaultMQPushConsumerWrapper(rocketMqProperties, -1);
        }

        /**
         * Extra consumers exist only for indices 0 to 2; each needs its own
         * "extra-consumer[n].enable" set to "true". Array entries beyond index 2 get no bean here.
         */
        @Bean(name = "extraRocketMqConsumer0")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer0")
        @ConditionalOnProperty(name = "talrevex.rocketmq.extra-consumer[0].enable", havingValue = "true", matchIfMissing = false)
        public DefaultMQPushConsumerWrapper extraRocketMqConsumer0() {
            return new DefaultMQPushConsumerWrapper(rocketMqProperties, 0);
        }

        @Bean(name = "extraRocketMqConsumer1")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer1")
        @ConditionalOnProperty(name = "talrevex.rocketmq.extra-consumer[1].enable", havingValue = "true", matchIfMissing = false)
        public DefaultMQPushConsumerWrapper extraRocketMqConsumer1() {
            return new DefaultMQPushConsumerWrapper(rocketMqProperties, 1);
        }

        @Bean(name = "extraRocketMqConsumer2")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer2")
        @ConditionalOnProperty(name = "talrevex.rocketmq.extra-consumer[2].enable", havingValue = "true", matchIfMissing = false)
        public DefaultMQPushConsumerWrapper extraRocketMqConsumer2() {
            return new DefaultMQPushConsumerWrapper(rocketMqProperties, 2);
        }

        /**
         * Starts every consumer once the main context has been refreshed.
         */
        @EventListener(MainContextRefreshedEvent.class)
        @Order(Integer.MAX_VALUE)
        public void onEvent(MainContextRefreshedEvent event){
            // The highest order value makes this run after other ordered listeners for the same
            // event. A start failure becomes a RuntimeException, and wrappers later in the map are
            // then not started.
            Map<String, DefaultMQPushConsumerWrapper> map = event.getApplicationContext()
                    .getBeansOfType(DefaultMQPushConsumerWrapper.class);
            if(!map.isEmpty()){
                for (DefaultMQPushConsumerWrapper consumer : map.values()) {
                    try {
                        if(consumer != null){
                            consumer.startRun();
                        }
                    } catch (MQClientException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }



    /**
     * Requires Brave's Span and AspectJ's Aspect as well as the producer class, because the plugin
     * is an aspect that creates Brave spans.
     */
    @Configuration
    @ConditionalOnClass({DefaultMQProducer.class, Span.class, Aspect.class})
    public static class SleuthRocketMqPluginConfiguration  {
        @Bean
        public SleuthRocketMqPlugin sleuthRocketMqPlugin(){
            return new SleuthRocketMqPlugin();
        }
    }
}
