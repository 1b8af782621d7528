/*
 * Spring Boot auto-configuration that builds a RocketMQ producer and push consumers from
 * RocketMqProperties. The producer is created and started at once when its enable property is
 * true. Consumers, one main plus extra slots 0 to 2, are built by RocketMqConsumerFactoryBean,
 * which fetches a listener bean by a fixed name, applies settings and subscribes topics but leaves
 * the consumer unstarted. A post-processor declared for MessageListener beans swaps them for
 * concurrent or orderly wrappers, and onEvent starts all consumer beans once the embedded servlet
 * container is up. On stop each factory bean shuts its consumer down and briefly waits for the
 * consume threads.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.embedded.EmbeddedServletContainerInitializedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.util.ReflectionUtils;

/**
 * Nothing here loads unless DefaultMQProducer is on the classpath; the nested configurations add
 * their own conditions on top.
 */
@Configuration
@ConditionalOnClass({DefaultMQProducer.class})
@EnableConfigurationProperties(RocketMqProperties.class)
public class RocketMqAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(RocketMqAutoConfiguration.class);


    /**
     * 公共配置
     */
    protected abstract static class RocketMqClientConfiguration {
        /**
         * Injected into both configurators; consumer factory beans receive this same instance
         * through their constructor.
         */
        @Autowired
        protected RocketMqProperties rocketMqProperties;

    }


    // Active only when talrevex.rocketmq.producer.enable is "true" and no bean named
    // rocketMqProducer exists; a missing property counts as disabled.
    @Configuration
    @ConditionalOnClass({DefaultMQProducer.class})
    @ConditionalOnMissingBean(name = "rocketMqProducer")
    @ConditionalOnProperty(name = "talrevex.rocketmq.producer.enable", havingValue = "true", matchIfMissing = false)
    protected static class RocketMqProducerConfigurator extends RocketMqClientConfiguration {

        // The producer is started right here, unlike the consumers, which wait for onEvent; the
        // destroyMethod shutdown pairs with that start.
        @Bean(name = "rocketMqProducer", destroyMethod = "shutdown")
        public DefaultMQProducer rocketMqProducer() throws MQClientException {
            DefaultMQProducer p = new DefaultMQProducerWrapper();
            p.setProducerGroup(rocketMqProperties.getProducer().getGroup());
            p.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
            p.setSendMsgTimeout(rocketMqProperties.getProducer().getSendMsgTimeoutMillis());
            // A failing start throws MQClientException, which makes creation of this bean fail.
            p.start();
            return p;
        }
    }

    @Configuration
    @ConditionalOnClass({DefaultMQPushConsumer.class})
    protected static class RocketMqConsumerConfigurator extends RocketMqClientConfiguration {

        // Declared static, as Spring requires for post-processor bean methods, so it can be
        // created before the enclosing configuration is instantiated.
        @Bean
        public static SpecifiedBeanPostProcessor<MessageListener> rocketmqMessageListenerPostProcessor() {
            return new SpecifiedBeanPostProcessor<MessageListener>() {
                @Override
                public Class<MessageListener> getBeanType() {
                    return MessageListener.class;
                }

                @Override
                public Object postProcessBeforeInitialization(MessageListener bean, String beanName) throws BeansException {
                    return bean;
                }

                // The concurrent check comes first, so a bean implementing both listener
                // interfaces gets the concurrent wrapper; a listener implementing neither is
                // returned as is.
                @Override
                public Object postProcessAfterInitialization(MessageListener bean, String beanName) throws BeansException {
                    // 对此类进行封装
                    if (bean instanceof MessageListenerConcurrently) {
                        return new MessageListenerConcurrentlyWrapper((MessageListenerConcurrently) bean);
                    } else if (bean instanceof MessageListenerOrderly) {
                        return new MessageListenerOrderlyWrapper((MessageListenerOrderly) bean);
                    } else {
                        return bean;
                    }
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }

        // Each consumer bean needs its own enable property set to "true"; index -1 selects the
        // main consumer properties, while 0 to 2 select entries of the extra-consumer array.
        @Bean(name = "rocketMqConsumer")
        @ConditionalOnMissingBean(name = "rocketMqConsumer")
        @ConditionalOnProperty(name = "talrevex.rocketmq.consumer.enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> rocketMqConsumer() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties, -1);
        }

        @Bean(name = "extraRocketMqConsumer0")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer0")
        @ConditionalOnProperty(name = "talrevex.rocketmq.extra-consumer[0].enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> extraRocketMqConsumer0() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties, 0);
        }

        @Bean(name = "extraRocketMqConsumer1")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer1")
        @ConditionalOnProperty(name = "talrevex.rocketmq.extra-consumer[1].enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> extraRocketMqConsumer1() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties, 1);
        }

        @Bean(name = "extraRocketMqConsumer2")
        @ConditionalOnMissingBean(name = "extraRocketMqConsumer2")
        @ConditionalOnProperty(name = "talrevex.rocketmq.extra-consumer[2].enable", havingValue = "true", matchIfMissing = false)
        public FactoryBean<DefaultMQPushConsumer> extraRocketMqConsumer2() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqConsumerFactoryBean(rocketMqProperties, 2);
        }

        /**
         * 在内嵌容器启动完成后再统一启动所有 consumer
         */
        @EventListener(EmbeddedServletContainerInitializedEvent.class)
        public void onEvent(EmbeddedServletContainerInitializedEvent event) {
            // getBeansOfType yields the consumers produced by the factory beans, that is, the
            // instances built in afterPropertiesSet.
            Map<String, DefaultMQPushConsumer> map = event.getApplicationContext().getBeansOfType(DefaultMQPushConsumer.class);
            if (!map.isEmpty()) {
                for (DefaultMQPushConsumer consumer : map.values()) {
                    try {
                        if (consumer != null) {
                            consumer.start();
                        }
                    } catch (MQClientException e) {
                        // A failed start is rethrown unchecked, which ends the loop, so consumers
                        // later in the map are not started.
                        throw new RuntimeException(e);
                    }
                }
            }
        }

    }

    // Produces one DefaultMQPushConsumer per enabled slot. afterPropertiesSet builds it once
    // applicationContext has been injected, getObject hands it out, and stop tears it down.
    // Because isSingleton is true, Spring keeps a single consumer for each factory bean.
    private static class RocketMqConsumerFactoryBean extends EarlyClose implements FactoryBean<DefaultMQPushConsumer>, InitializingBean {
        @Resource
        private ApplicationContext applicationContext;

        /**
         * Stays null when the listener bean is missing, and then getObject returns null and stop
         * does nothing.
         */
        private DefaultMQPushConsumer rocketMqConsumer;
        private RocketMqProperties rocketMqProperties;
        private RocketMqProperties.ConsumerProperties consumerProperties;
        /**
         * Example: the main consumer looks up bootRocketMqMessageListener, and extra index 2 looks
         * up extraBootRocketMqMessageListener2.
         */
        private String messageListenerBeanId;

        public RocketMqConsumerFactoryBean(RocketMqProperties rocketMqProperties, int consumerPropertiesIndex) {
            this.rocketMqProperties = rocketMqProperties;
            if (consumerPropertiesIndex == -1) {
                // 主 consumer
                this.consumerProperties = rocketMqProperties.getConsumer();
                messageListenerBeanId = "bootRocketMqMessageListener";
            } else {
                // 扩展 consumer
                this.consumerProperties = rocketMqProperties.getExtraConsumer()[consumerPropertiesIndex];
                messageListenerBeanId = "extraBootRocketMqMessageListener" + consumerPropertiesIndex;
            }
        }

        @Override
        public void afterPropertiesSet() throws Exception {
            MessageListener rocketMqMessageListener = null;
            try {
                // A missing bean name is only logged and leaves this consumer unbuilt. A bean with
                // the name but the wrong type throws BeanNotOfRequiredTypeException, which is not
                // caught here and fails startup.
                rocketMqMessageListener = applicationContext.getBean(messageListenerBeanId, MessageListener.class);
            } catch (NoSuchBeanDefinitionException e) {
                logger.error("", new IllegalStateException("bean id:[" + messageListenerBeanId + "] class:[org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently] " +
                        "is not exist in spring's context, 请声明，否则不会启用rocketmq消费!!!，请参考: http://wiki.example/docs/rocketmq"));
                return;
            }
            DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(consumerProperties.getGroup());
            consumer.setNamesrvAddr(rocketMqProperties.getNameSrvAddr());
            consumer.setMaxReconsumeTimes(consumerProperties.getMaxReconsumeTimes());
            // 有可能为 0
            if (consumerProperties.getConsumeThreadNums() > 0) {
                consumer.setConsumeThreadMin(consumerProperties.getConsumeThreadNums());

                // 最大线程数至少为 64
                consumer.setConsumeThreadMax(Math.max(consumerProperties.getConsumeThreadNums(), 64));
            }
            consumer.setMessageModel(consumerProperties.getMessageModelEnum());
            consumer.setConsumeMessageBatchMaxSize(consumerProperties.getConsumeMessageBatchMaxSize());

            String topics = consumerProperties.getTopics();
            // Topics are split on commas without trimming, so "a, b" subscribes "a" and " b". Each
            // topic subscribes with "*", which takes every tag.
            String[] topicArr = topics.split(",");
            for (String topic : topicArr) {
                consumer.subscribe(topic, "*");
            }

            // 监听器
            if (rocketMqMessageListener instanceof MessageListenerConcurrently)
                consumer.registerMessageListener((MessageListenerConcurrently) rocketMqMessageListener);
            else if (rocketMqMessageListener instanceof MessageListenerOrderly)
                consumer.registerMessageListener((MessageListenerOrderly) rocketMqMessageListener);

            this.rocketMqConsumer = consumer;
        }

        @Override
        public DefaultMQPushConsumer getObject() throws Exception {
            return rocketMqConsumer;
        }

        @Override
        public Class<?> getObjectType() {
            return DefaultMQPushConsumer.class;
        }

        @Override
        public boolean isSingleton() {
            return true;
        }

        @Override
        public void stop() {
            // Shutdown comes first so the consume pool stops taking work; awaitShutdown then waits
            // at most 3 seconds for it to drain.
            if (rocketMqConsumer != null) {
                rocketMqConsumer.shutdown();
                awaitShutdown(rocketMqConsumer, 3);
            }
        }

        @Override
        public int getPhase() {
            return 1;
        }

        /**
         * Reaches through the consumer's private fields defaultMQPushConsumerImpl,
         * consumeMessageService and consumeExecutor by reflection to get the consume thread pool,
         * so it depends on those exact field names in the RocketMQ client.
         */
        private void awaitShutdown(DefaultMQPushConsumer defaultMQPushConsumer, int awaitMaxSeconds) {
            Field fieldDefaultMQPushConsumerImpl = ReflectionUtils.findField(defaultMQPushConsumer.getClass(), "defaultMQPushConsumerImpl");
            fieldDefaultMQPushConsumerImpl.setAccessible(true);
            Object defaultMQPushConsumerImpl = ReflectionUtils.getField(fieldDefaultMQPushConsumerImpl, defaultMQPushConsumer);


            Field fieldConsumeMessageService = ReflectionUtils.findField(defaultMQPushConsumerImpl.getClass(), "consumeMessageService");
            fieldConsumeMessageService.setAccessible(true);
            Object consumeMessageService = ReflectionUtils.getField(fieldConsumeMessageService, defaultMQPushConsumerImpl);

            Field fieldConsumeExecutor = ReflectionUtils.findField(consumeMessageService.getClass(), "consumeExecutor");
            fieldConsumeExecutor.setAccessible(true);
            ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) ReflectionUtils.getField(fieldConsumeExecutor, consumeMessageService);

            try {
                // The boolean result is not checked, so stop returns whether or not the pool has
                // finished within the limit.
                consumeExecutor.awaitTermination(awaitMaxSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
