/*
 * When the ONS client is on the classpath, builds an ONS producer and an ONS consumer from
 * OnsProperties, each behind its own enable property and skipped if a bean with its name already
 * exists. Both configurators get the properties through a shared abstract base. The producer is
 * created, wrapped and started at once. The consumer comes from a factory bean that subscribes the
 * bootOnsMessageListener bean to the configured topics; it starts only after the servlet web
 * server is initialised, and on stop it is shut down with a bounded wait for its consume threads.
 */
package cn.com.belrezo.ext.autoconfigure.ons;

import cn.com.belrezo.ext.autoconfigure.core.EarlyClose;
import cn.com.belrezo.ext.autoconfigure.core.SpecifiedBeanPostProcessor;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.util.ReflectionUtils;

@Configuration
@ConditionalOnClass({Producer.class})
@EnableConfigurationProperties({OnsProperties.class})
public class OnsAutoConfiguration {


    // Static so the static nested classes, including the consumer factory bean, can log with it.
    private final static Logger logger = LoggerFactory.getLogger(OnsAutoConfiguration.class);


    // Holds the OnsProperties injected into both configurators; the nested classes are static, so
    // Spring builds them without an outer instance.
    protected static abstract class OnsClientConfiguration {

        @Autowired
        protected OnsProperties onsProperties;
    }


    @Configuration
    @ConditionalOnClass(Producer.class)
    @ConditionalOnMissingBean(name = "onsProducer")
    @ConditionalOnProperty(name = "talrevex.ons.producer.enable", havingValue = "true", matchIfMissing = false)
    protected static class OnsProducerConfigurator extends OnsClientConfiguration {

        /**
         * Spring calls shutdown on the returned wrapper when the context closes.
         */
        @Bean(name = "onsProducer", destroyMethod = "shutdown")
        public Producer onsProducer() {
            Properties properties = new Properties();
            String producerId = onsProperties.getProducer().getGroup();
            // ProducerId is added only for a non-empty group; a null or empty group leaves the key
            // unset.
            if (producerId != null && !producerId.equals("")) {
                properties.put("ProducerId", producerId);
            }
            properties.put("AccessKey", onsProperties.getAccessKey());
            properties.put("SecretKey", onsProperties.getSecretKey());
            properties.put("SendMsgTimeoutMillis", onsProperties.getProducer().getSendMsgTimeoutMillis());
            // A blank or whitespace-only address leaves NAMESRV_ADDR unset.
            if (!StringUtils.isBlank(onsProperties.getNameSrvAddr())) {
                properties.put("NAMESRV_ADDR", onsProperties.getNameSrvAddr());
            }
            Producer producer = ONSFactory.createProducer(properties);
            // The wrapper, not the raw producer, is started and returned as the bean.
            producer = new ProducerWrapper(producer);
            producer.start();
            return producer;
        }
    }


    @Configuration
    @ConditionalOnClass(Consumer.class)
    @ConditionalOnMissingBean(name = "onsConsumer")
    @ConditionalOnProperty(name = "talrevex.ons.consumer.enable", havingValue = "true", matchIfMissing = false)
    protected static class OnsConsumerConfigurator extends OnsClientConfiguration {

        //预处理
        @Bean
        public static SpecifiedBeanPostProcessor<MessageListener> onsMessageListenerPostProcessor() {
            // The method is static, so Spring can call it to register the post-processor without
            // first creating this configuration and its injected properties. After a matching
            // MessageListener bean is initialised, it is replaced by an OnsMessageListenerWrapper
            // around it; before initialisation it is returned unchanged.
            return new SpecifiedBeanPostProcessor<MessageListener>() {
                @Override
                public Class<MessageListener> getBeanType() {
                    return MessageListener.class;
                }

                @Override
                public Object postProcessBeforeInitialization(MessageListener bean, String beanName) throws BeansException {
                    return bean;//do nothing
                }

                @Override
                public Object postProcessAfterInitialization(MessageListener bean, String beanName) throws BeansException {
                    return new OnsMessageListenerWrapper(bean);
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }

        @Bean(name = "onsConsumer")
        public FactoryBean<Consumer> onsConsumer() {
            // Only the properties go through the constructor; the listener is autowired into the
            // factory bean itself.
            return new OnsConsumerFactoryBean(onsProperties);
        }


        /**
         * 容器启动完成后启动所有ons consumer
         */
        @EventListener(ServletWebServerInitializedEvent.class)
        public void onEvent(ServletWebServerInitializedEvent event) {
            // getBeansOfType also returns objects produced by factory beans, so the consumer from
            // onsConsumer is started here along with any other Consumer beans in the context.
            Map<String, Consumer> map = event.getApplicationContext().getBeansOfType(Consumer.class);
            if (!map.isEmpty()) {
                for (Consumer consumer : map.values()) {
                    if (consumer != null) {
                        consumer.start();
                    }
                }
            }
        }
    }

    // Builds the consumer in afterPropertiesSet, after the listener has been injected, and exposes
    // that one instance through getObject; it stays null when no listener exists.
    private static class OnsConsumerFactoryBean extends EarlyClose implements FactoryBean<Consumer>, InitializingBean {

        /**
         * Optional, so a missing listener does not stop context startup; afterPropertiesSet then
         * logs an error and builds no consumer.
         */
        @Autowired(required = false)
        @Qualifier("bootOnsMessageListener")
        private MessageListener onsMessageListener;

        private Consumer onsConsumer;

        private OnsProperties onsProperties;


        public OnsConsumerFactoryBean(OnsProperties onsProperties) {
            this.onsProperties = onsProperties;
        }

        @Override
        public void afterPropertiesSet() throws Exception {
            // The early return leaves onsConsumer null, so getObject returns null and stop does
            // nothing.
            if (onsMessageListener == null) {
                logger.error("", new IllegalStateException(String.format("bean id:[%s] class:[%s] is not exist in spring's context, 请声明，否则不会启用ons消费!!!,请参考： %s",
                        "bootOnsMessageListener",
                        MessageListener.class.getName(),
                        "http://wiki.example/pages/viewpage.action?pageId=4493915")));
                return;
            }
            Properties properties = new Properties();
            // Properties rejects null values, so a null group, access key or secret key makes put
            // throw NullPointerException.
            properties.put("ConsumerId", onsProperties.getConsumer().getGroup());
            properties.put("AccessKey", onsProperties.getAccessKey());
            properties.put("SecretKey", onsProperties.getSecretKey());
            // The numeric settings are stored as text, e.g. 16 becomes "16".
            properties.put("maxReconsumeTimes", String.valueOf(onsProperties.getConsumer().getMaxReconsumeTimes()));
            if (!StringUtils.isBlank(onsProperties.getNameSrvAddr())) {
                properties.put("NAMESRV_ADDR", onsProperties.getNameSrvAddr());
            }
            // A thread count of zero or less leaves ConsumeThreadNums unset.
            if (onsProperties.getConsumer().getConsumeThreadNums() > 0) {
                properties.put("ConsumeThreadNums", String.valueOf(onsProperties.getConsumer().getConsumeThreadNums()));
            }
            Consumer consumer = ONSFactory.createConsumer(properties);
            String topics = onsProperties.getConsumer().getTopics();

            // Topics are comma-separated: "a,b" gives two subscribe calls with the same listener,
            // and "*" takes every tag of each topic.
            String[] topicArr = topics.split(",");
            for (String topic : topicArr) {
                consumer.subscribe(topic, "*", onsMessageListener);
            }
            // Assigned only after every subscription has succeeded.
            this.onsConsumer = consumer;
        }


        @Override
        public Consumer getObject() throws Exception {
            return onsConsumer;
        }

        @Override
        public Class<?> getObjectType() {
            return Consumer.class;
        }

        @Override
        public boolean isSingleton() {
            return true;
        }


        @Override
        public void stop() {
            // Shutdown is requested first; the wait that follows only watches the consume pool
            // finish, capped at 3 seconds.
            if (onsConsumer != null) {
                onsConsumer.shutdown();
                awaitShutdown(onsConsumer, 3);
            }
        }

        private void awaitShutdown(Consumer onsConsumer, int awaitMaxSeconds) {
            // Follows the client's private fields from the consumer through defaultMQPushConsumer,
            // defaultMQPushConsumerImpl and consumeMessageService to consumeExecutor.
            // ReflectionUtils.findField returns null for an absent name, and the next
            // setAccessible then throws NullPointerException, so this depends on those internal
            // field names.
            Field fieldDefaultMQPushConsumer = ReflectionUtils.findField(onsConsumer.getClass(), "defaultMQPushConsumer");
            fieldDefaultMQPushConsumer.setAccessible(true);
            Object defaultMQPushConsumer = ReflectionUtils.getField(fieldDefaultMQPushConsumer, onsConsumer);

            Field fieldDefaultMQPushConsumerImpl = ReflectionUtils.findField(defaultMQPushConsumer.getClass(), "defaultMQPushConsumerImpl");
            fieldDefaultMQPushConsumerImpl.setAccessible(true);
            Object defaultMQPushConsumerImpl = ReflectionUtils.getField(fieldDefaultMQPushConsumerImpl, defaultMQPushConsumer);

            Field fieldConsumeMessageService = ReflectionUtils.findField(defaultMQPushConsumerImpl.getClass(), "consumeMessageService");
            fieldConsumeMessageService.setAccessible(true);
            Object consumeMessageService = ReflectionUtils.getField(fieldConsumeMessageService, defaultMQPushConsumerImpl);


            Field fieldConsumeExecutor = ReflectionUtils.findField(consumeMessageService.getClass(), "consumeExecutor");
            fieldConsumeExecutor.setAccessible(true);
            // The cast requires the field to hold a ThreadPoolExecutor.
            ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) ReflectionUtils.getField(fieldConsumeExecutor, consumeMessageService);
            try {
                // Blocks for at most awaitMaxSeconds; on timeout it returns false, which is
                // ignored, so stop goes on even if tasks are still running.
                consumeExecutor.awaitTermination(awaitMaxSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                //IGNORED
            }
        }

        @Override
        public int getPhase() {
            return 1;
        }
    }



}
