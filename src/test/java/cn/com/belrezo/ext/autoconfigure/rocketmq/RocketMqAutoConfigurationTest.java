package cn.com.belrezo.ext.autoconfigure.rocketmq;

import cn.com.belrezo.ext.autoconfigure.initserver.MainContextRefreshedEventPublishApplicationRunner;
import cn.com.belrezo.ext.autoconfigure.ons.OnsAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.ons.ProducerWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex.RocketMqConsumerConfigurator;
import cn.com.talrevex.boot.grouping.ServiceGroupUtils;

import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.exception.ONSClientException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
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

    private static final BlockingQueue<MessageExt> HOOKED = new LinkedBlockingQueue<>();

    private static EmbeddedRocketMq rocketMq;

    private static ConfigurableApplicationContext context;

    @Configuration
    @ImportAutoConfiguration({AopAutoConfiguration.class, RocketMQAutoConfiguration.class, RocketMqAutoConfiguration.class, RocketMqConsumerConfigurator.class, OnsAutoConfiguration.class})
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
        ConsumeMessageHook recordingConsumeMessageHook() {
            return new ConsumeMessageHook() {
                @Override
                public String hookName() {
                    return "recording";
                }

                @Override
                public void consumeMessageBefore(ConsumeMessageContext context) {
                    HOOKED.addAll(context.getMsgList());
                }

                @Override
                public void consumeMessageAfter(ConsumeMessageContext context) {
                }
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
                "--talrevex.ons.producer.enable=true", "--talrevex.ons.producer.group=p-ons", "--talrevex.ons.access-key=local",
                "--talrevex.ons.secret-key=local", "--talrevex.ons.name-srv-addr=" + rocketMq.getNameSrvAddr(),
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

    interface Sender {
        void send() throws Exception;
    }

    /**
     * Sends until a message with this body is consumed; copies left over from the retries of other
     * tests are skipped.
     */
    private static MessageExt sendUntilConsumed(String body, BlockingQueue<MessageExt> received, Sender sender) throws Exception {
        for (int i = 0; i < 20; i++) {
            try {
                sender.send();
            } catch (MQClientException | ONSClientException e) {
                // no route to the topic yet
            }
            long until = System.currentTimeMillis() + 3000;
            MessageExt message;
            while ((message = received.poll(Math.max(1, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                if (body.equals(new String(message.getBody(), StandardCharsets.UTF_8))) {
                    return message;
                }
            }
        }
        throw new AssertionError("'" + body + "' was not consumed");
    }

    private static MessageExt sendUntilConsumed(String topic, String body, BlockingQueue<MessageExt> received) throws Exception {
        DefaultMQProducer producer = context.getBean("rocketMqProducer", DefaultMQProducer.class);
        return sendUntilConsumed(body, received, () -> producer.send(new Message(topic, body.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void producerSendsAndTheConsumerOfTheListenerBeanReceives() throws Exception {
        assertThat(context.getBean("rocketMqProducer")).isInstanceOf(DefaultMQProducerWrapper.class);
        MessageExt message = sendUntilConsumed("t-main", "hello", MAIN);
        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("hello");
        // the consumer wrapper registers the consume hooks of the context
        assertThat(HOOKED).extracting(MessageExt::getMsgId).contains(message.getMsgId());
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
    void onsProducerSendsThroughTheLocalNameServer() throws Exception {
        Producer ons = context.getBean("onsProducer", Producer.class);
        assertThat(ons).isInstanceOf(ProducerWrapper.class);
        sendUntilConsumed("from ons", MAIN,
                () -> ons.send(new com.aliyun.openservices.ons.api.Message("t-main", "*", "from ons".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void listenerContainerConsumesForTheExtraConsumer() throws Exception {
        MessageExt message = sendUntilConsumed("t-extra", "extra", EXTRA);
        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("extra");
    }
}
