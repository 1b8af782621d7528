/*
 * Registers RocketMQ client beans from RocketMqProperties: a started producer and a push consumer.
 * Each bean appears only when its client class is on the classpath, its enable flag is set to
 * "true" and no bean of the same name exists. Both configurators read settings through the
 * properties field injected into their shared base class. The producer is started inside its bean
 * method and shut down through the bean's destroy method. The consumer comes from a factory bean
 * whose afterPropertiesSet runs after Spring injects the optional listener, so the consumer is
 * built, subscribed and started only when that listener exists.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(RocketMqProperties.class)
public class RocketMqAutoConfiguration {
    /**
     * Used by the consumer factory to report a missing listener bean.
     */
    private static final Logger logger = LoggerFactory.getLogger(RocketMqAutoConfiguration.class);

    /**
     * Spring injects the bound properties into this field, so both subclasses read group,
     * name-server address and timeouts from one place.
     */
    protected static abstract class RocketMqClientConfiguration {
        @Autowired
        protected RocketMqProperties rocketMqProperties;
    }

    /**
     * A missing property counts as false, so the producer stays off unless the flag is explicitly
     * "true".
     */
    @Configuration
    @ConditionalOnClass({DefaultMQProducer.class})
    @ConditionalOnMissingBean(name = {"rocketMqProducer"})
    @ConditionalOnProperty(name = {"talrevex.rocketmq.producer.enable"}, havingValue = "true", matchIfMissing = false)
    protected static class RocketMqProducerConfigurator extends RocketMqAutoConfiguration.RocketMqClientConfiguration {

        @Bean(
            name = {"rocketMqProducer"},
            destroyMethod = "shutdown"
        )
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
    @ConditionalOnClass({DefaultMQPushConsumer.class})
    @ConditionalOnMissingBean(name = {"rocketMqConsumer"})
    @ConditionalOnProperty(name = {"talrevex.rocketmq.consumer.enable"}, havingValue = "true", matchIfMissing = false)
    protected static class RocketMqConsumerConfigurator extends RocketMqAutoConfiguration.RocketMqClientConfiguration {

        @Bean(
            name = {"rocketMqConsumer"}
        )
        public FactoryBean<DefaultMQPushConsumer> rocketMqConsumer() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            return new RocketMqAutoConfiguration.RocketMqConsumerFactoryBean(this.rocketMqProperties);
        }
    }

    private static class RocketMqConsumerFactoryBean implements FactoryBean<DefaultMQPushConsumer>, InitializingBean, DisposableBean {
        /**
         * With required set to false, a missing bean named bootRocketMqMessageListener leaves this
         * field null instead of failing startup.
         */
        @Autowired(
            required = false
        )
        @Qualifier("bootRocketMqMessageListener")
        private MessageListener rocketMqMessageListener;
        private DefaultMQPushConsumer rocketMqConsumer;
        private RocketMqProperties rocketMqProperties;

        public RocketMqConsumerFactoryBean(RocketMqProperties rocketMqProperties) {
            this.rocketMqProperties = rocketMqProperties;
        }

        public void afterPropertiesSet() throws Exception {
            // Without a listener the problem is only logged: no consumer is built, getObject
            // returns null and destroy skips shutdown.
            if (this.rocketMqMessageListener == null) {
                RocketMqAutoConfiguration.logger.error("", new IllegalStateException("bean id:[bootRocketMqMessageListener] class:[org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently] is not exist in spring's context, 请声明，否则不会启用rocketmq消费!!!，请参考: http://docs.example/pages/viewpage.action?pageId=5256828"));
            } else {
                DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(this.rocketMqProperties.getConsumer().getGroup());
                consumer.setNamesrvAddr(this.rocketMqProperties.getNameSrvAddr());
                consumer.setMaxReconsumeTimes(this.rocketMqProperties.getConsumer().getMaxReconsumeTimes());
                // Zero or negative keeps the client's default pool sizes.
                if (this.rocketMqProperties.getConsumer().getConsumeThreadNums() > 0) {
                    consumer.setConsumeThreadMin(this.rocketMqProperties.getConsumer().getConsumeThreadNums());
                    // The maximum is at least 64: a value of 10 gives min 10 and max 64, while 100
                    // gives min 100 and max 100.
                    consumer.setConsumeThreadMax(Math.max(this.rocketMqProperties.getConsumer().getConsumeThreadNums(), 64));
                }

                // Each listener call receives exactly one message.
                consumer.setConsumeMessageBatchMaxSize(1);
                String topics = this.rocketMqProperties.getConsumer().getTopics();
                // A value such as "orders,payments" subscribes to both topics, each with the "*"
                // expression to accept every tag.
                String[] topicArr = topics.split(",");

                for (String topic : topicArr) {
                    consumer.subscribe(topic, "*");
                }

                // Only these two listener kinds are registered; any other MessageListener type
                // leaves the consumer without one before start.
                if (this.rocketMqMessageListener instanceof MessageListenerConcurrently) {
                    consumer.registerMessageListener((MessageListenerConcurrently)this.rocketMqMessageListener);
                } else if (this.rocketMqMessageListener instanceof MessageListenerOrderly) {
                    consumer.registerMessageListener((MessageListenerOrderly)this.rocketMqMessageListener);
                }

                // The field is assigned only after start returns, so a failed start leaves it null
                // and destroy does nothing.
                consumer.start();
                this.rocketMqConsumer = consumer;
            }
        }

        @Override
        public DefaultMQPushConsumer getObject() throws Exception {
            return this.rocketMqConsumer;
        }

        public Class<?> getObjectType() {
            return DefaultMQPushConsumer.class;
        }

        /**
         * Spring caches and reuses the single consumer instance.
         */
        public boolean isSingleton() {
            return true;
        }

        public void destroy() throws Exception {
            // consumer is never started when no listener bean is present
            if (this.rocketMqConsumer != null) {
                this.rocketMqConsumer.shutdown();
            }
        }
    }
}
