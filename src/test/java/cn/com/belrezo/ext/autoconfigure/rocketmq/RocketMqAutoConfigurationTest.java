package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.initserver.MainContextRefreshedEventPublishApplicationRunner;
import cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex.RocketMqConsumerConfigurator;
import cn.com.talrevex.boot.grouping.ServiceGroupUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.autoconfigure.RocketMQAutoConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;

class RocketMqAutoConfigurationTest {

    private static final BlockingQueue<MessageExt> MAIN = new LinkedBlockingQueue<>();

    private static final BlockingQueue<MessageExt> EXTRA = new LinkedBlockingQueue<>();

    private static EmbeddedRocketMq rocketMq;

    private static ConfigurableApplicationContext context;

    @Configuration
    @ImportAutoConfiguration({AopAutoConfiguration.class, RocketMQAutoConfiguration.class, RocketMqAutoConfiguration.class, RocketMqConsumerConfigurator.class})
    @Import(MainContextRefreshedEventPublishApplicationRunner.class)
    static class Host {
        @Bean
        MessageListenerConcurrently bootRocketMqMessageListener() {
            return (msgs, ctx) -> {
                MAIN.addAll(msgs);
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            };
        }

        @Bean
        MessageListenerConcurrently extraBootRocketMqMessageListener0() {
            return (msgs, ctx) -> {
                EXTRA.addAll(msgs);
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            };
        }
    }

    @BeforeAll
    static void start() throws Exception {
        rocketMq = new EmbeddedRocketMq("t-main", "t-extra");
        context = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run(
                "--spring.application.name=mq-test", "--server.port=0",
                "--talrevex.rocketmq.name-srv-addr=" + rocketMq.getNameSrvAddr(),
                "--talrevex.rocketmq.producer.enable=true", "--talrevex.rocketmq.producer.group=p-test",
                "--talrevex.rocketmq.consumer.enable=true", "--talrevex.rocketmq.consumer.group=c-main",
                "--talrevex.rocketmq.consumer.topics=t-main",
                "--rocketmq.name-server=" + rocketMq.getNameSrvAddr(),
                "--rocketmq.talrevex.extra-consumer[0].enable=true", "--rocketmq.talrevex.extra-consumer[0].group=c-extra",
                "--rocketmq.talrevex.extra-consumer[0].topics=t-extra");
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
        if (rocketMq != null) {
            rocketMq.close();
        }
    }

    private static MessageExt sendUntilConsumed(String topic, String body, BlockingQueue<MessageExt> received) throws Exception {
        DefaultMQProducer producer = context.getBean("rocketMqProducer", DefaultMQProducer.class);
        for (int i = 0; i < 20; i++) {
            try {
                producer.send(new Message(topic, body.getBytes(StandardCharsets.UTF_8)));
            } catch (MQClientException e) {
                // the producer has no route to the topic yet
            }
            MessageExt message = received.poll(3, TimeUnit.SECONDS);
            if (message != null) {
                return message;
            }
        }
        throw new AssertionError("nothing consumed from " + topic);
    }

    @Test
    void producerSendsAndTheConsumerOfTheListenerBeanReceives() throws Exception {
        assertThat(context.getBean("rocketMqProducer")).isInstanceOf(DefaultMQProducerWrapper.class);
        MessageExt message = sendUntilConsumed("t-main", "hello", MAIN);
        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("hello");
    }

    @Test
    void sentMessageCarriesTheCurrentServiceGroupKey() throws Exception {
        ServiceGroupUtils.setGroupKey("blue");
        try {
            MessageExt message = sendUntilConsumed("t-main", "grouped", MAIN);
            assertThat(message.getUserProperty("_talrevexServiceGroupKey")).isEqualTo("blue");
        } finally {
            ServiceGroupUtils.setGroupKey(null);
        }
    }

    @Test
    void listenerContainerConsumesForTheExtraConsumer() throws Exception {
        MessageExt message = sendUntilConsumed("t-extra", "extra", EXTRA);
        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("extra");
    }
}
