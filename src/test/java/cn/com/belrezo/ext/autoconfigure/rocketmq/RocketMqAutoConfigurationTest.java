/*
 * Starts one Spring host for all tests, wired to an EmbeddedRocketMq, with the RocketMQ, ONS, CAT,
 * Sleuth, perf-test and service-group auto-configurations. It checks what each send and consume
 * passes through. The host's hooks and listeners fill static collections: SENT from the send hook,
 * CONSUMED from the consume hook, EXTRA from the extra consumer and SEEN from the main listener.
 * Each test sends through sendUntilConsumed, which retries until its own body arrives, because
 * these collections are shared and can hold leftovers from other tests. start must finish before
 * any test runs, and stop closes the context before the broker.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.sampler.Sampler;

import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;
import cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.ons.OnsAutoConfiguration;
import cn.com.belrezo.ext.autoconfigure.ons.ProducerWrapper;
import cn.com.belrezo.ext.autoconfigure.rocketmq.cat.RocketmqCatAspectConfiguration;
import cn.com.belrezo.ext.autoconfigure.rocketmq.perftest.RocketMqPerfConfiguration;
import cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth.RocketmqSleuthConfiguration;
import cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex.RocketMqConsumerConfigurator;
import cn.com.talrevex.boot.grouping.ServiceGroupUtils;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.utils.NetUtils;

import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.autoconfigure.RocketMQAutoConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.sleuth.autoconfig.TraceAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.DefaultResourceLoader;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A host with the RocketMQ and ONS clients and their CAT, Sleuth, perf-test and service-group parts
 * on an embedded name server and broker (the perf-test marker resource on the host's class path).
 */
class RocketMqAutoConfigurationTest {

    /** Messages of the main consumer, each once its listener and the consume hooks ran. */
    private static final BlockingQueue<MessageExt> CONSUMED = new LinkedBlockingQueue<>();

    /**
     * Messages handed to the extra consumer's listener on t-extra.
     */
    private static final BlockingQueue<MessageExt> EXTRA = new LinkedBlockingQueue<>();

    /**
     * UTF-8 bodies the send hook saw before each send attempt; retries add the same body again.
     */
    private static final List<String> SENT = new CopyOnWriteArrayList<>();

    /** By message id: the CAT transaction, the service group key and the trace id the listener ran in. */
    private static final Map<String, String> SEEN = new ConcurrentHashMap<>();

    private static EmbeddedRocketMq rocketMq;

    private static ConfigurableApplicationContext context;

    public static class Listener implements MessageListenerConcurrently {
        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext ctx) {
            // Read inside the listener, so they are the CAT transaction and Sleuth span the
            // consume side put in place around this call.
            Transaction cat = Cat.getManager().getPeekTransaction();
            Span span = Tracing.currentTracer().currentSpan();
            // Each entry has the form "type|name groupKey traceId", for example
            // "MessageQueue|consume.t-main null <trace id>" when no group key is set. The tests
            // match on these space-separated parts.
            msgs.forEach(m -> SEEN.put(m.getMsgId(), cat.getType() + "|" + cat.getName() + " " + ServiceGroupUtils.getCurrentGroupKey()
                    + " " + span.context().traceIdString()));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }

    @Configuration
    @ImportAutoConfiguration({AopAutoConfiguration.class, TraceAutoConfiguration.class, RocketMQAutoConfiguration.class, InitServerAutoConfiguration.class,
            RocketMqAutoConfiguration.class, RocketMqConsumerConfigurator.class, OnsAutoConfiguration.class,
            RocketmqCatAspectConfiguration.class, RocketmqSleuthConfiguration.class, RocketMqPerfConfiguration.class})
    static class Host {
        @Bean
        Sampler sampler() {
            return Sampler.ALWAYS_SAMPLE;
        }

        @Bean
        MessageListenerConcurrently bootRocketMqMessageListener() {
            return new Listener();
        }

        @Bean
        ConsumeMessageHook recordingConsumeMessageHook() {
            // consumeMessageAfter adds each batch to CONSUMED, so a message only appears there
            // once the listener has returned for it.
            return new ConsumeMessageHook() {
                @Override
                public String hookName() {
                    return "recording";
                }

                @Override
                public void consumeMessageBefore(ConsumeMessageContext context) {
                }

                @Override
                public void consumeMessageAfter(ConsumeMessageContext context) {
                    CONSUMED.addAll(context.getMsgList());
                }
            };
        }

        @Bean
        SendMessageHook recordingSendMessageHook() {
            // The body is recorded in sendMessageBefore, so SENT lists every attempt the producer
            // made, including those repeated by sendUntilConsumed.
            return new SendMessageHook() {
                @Override
                public String hookName() {
                    return "recording";
                }

                @Override
                public void sendMessageBefore(SendMessageContext context) {
                    SENT.add(new String(context.getMessage().getBody(), StandardCharsets.UTF_8));
                }

                @Override
                public void sendMessageAfter(SendMessageContext context) {
                }
            };
        }

        @Bean
        MessageListenerConcurrently extraBootRocketMqMessageListener0() {
            // Listener of the extra consumer on t-extra. It puts each batch into EXTRA and
            // acknowledges it.
            return (msgs, ctx) -> {
                EXTRA.addAll(msgs);
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            };
        }
    }

    @BeforeAll
    static void start(@TempDir Path resources) throws Exception {
        // Set before the context starts, so CAT uses target/cat/ as its home during the run.
        System.setProperty("CAT_HOME", "target/cat/");
        // The marker file is empty, so only its presence counts. Only the host's resource loader,
        // built on this temp directory, can see it.
        Files.createDirectories(resources.resolve("autoconfig"));
        Files.write(resources.resolve("autoconfig/perftest.properties"), new byte[0]);
        ClassLoader loader = new URLClassLoader(new URL[]{resources.toUri().toURL()}, RocketMqAutoConfigurationTest.class.getClassLoader());
        // The broker comes up before the context, so the clients find a name server that already
        // has routes for t-main and t-extra.
        rocketMq = new EmbeddedRocketMq("t-main", "t-extra");
        // Three clients are pointed at the one name server: talrevex.rocketmq, talrevex.ons and
        // the rocketmq.* starter, which extra-consumer[0] uses. consume-thread-nums=1 asks for a
        // single consume thread.
        context = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).resourceLoader(new DefaultResourceLoader(loader)).run(
                "--spring.application.name=mq-test", "--server.port=0",
                "--talrevex.rocketmq.name-srv-addr=" + rocketMq.getNameSrvAddr(),
                "--talrevex.rocketmq.producer.enable=true", "--talrevex.rocketmq.producer.group=p-test",
                "--talrevex.rocketmq.consumer.enable=true", "--talrevex.rocketmq.consumer.group=c-main",
                "--talrevex.rocketmq.consumer.topics=t-main", "--talrevex.rocketmq.consumer.consume-thread-nums=1",
                "--talrevex.ons.producer.enable=true", "--talrevex.ons.producer.group=p-ons", "--talrevex.ons.access-key=local",
                "--talrevex.ons.secret-key=local", "--talrevex.ons.name-srv-addr=" + rocketMq.getNameSrvAddr(),
                "--rocketmq.name-server=" + rocketMq.getNameSrvAddr(),
                "--rocketmq.talrevex.extra-consumer[0].enable=true", "--rocketmq.talrevex.extra-consumer[0].group=c-extra",
                "--rocketmq.talrevex.extra-consumer[0].topics=t-extra");
    }

    @AfterAll
    static void stop() {
        // The null checks cover a start that failed before these fields were assigned. The context
        // closes first so its clients stop while the broker is still up.
        if (context != null) {
            context.close();
        }
        if (rocketMq != null) {
            rocketMq.close();
        }
    }

    /**
     * Lets the send lambdas throw the checked exceptions of the producer calls.
     */
    interface Sender {
        void send() throws Exception;
    }

    /**
     * Sends until a message with this body is consumed; copies left over from the retries of other
     * tests are skipped.
     */
    private static MessageExt sendUntilConsumed(String body, BlockingQueue<MessageExt> received, Sender sender) throws Exception {
        // Up to 20 rounds, each one send plus a 3-second wait, so about 60 seconds pass before the
        // AssertionError.
        for (int i = 0; i < 20; i++) {
            try {
                sender.send();
            } catch (MQClientException | ONSClientException e) {
                // no route to the topic yet
            }
            // Each round drains the queue until a fixed deadline. Math.max(1, ...) keeps the poll
            // timeout positive after the deadline, and an empty poll ends the round.
            long until = System.currentTimeMillis() + 3000;
            MessageExt message;
            while ((message = received.poll(Math.max(1, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
                // Messages with other bodies are taken off the queue and dropped, so no later test
                // can receive them again.
                if (body.equals(new String(message.getBody(), StandardCharsets.UTF_8))) {
                    return message;
                }
            }
        }
        throw new AssertionError("'" + body + "' was not consumed");
    }

    private static MessageExt sendUntilConsumed(String topic, String body, BlockingQueue<MessageExt> received) throws Exception {
        // Fetched by bean name on every call; the first test checks that it is a
        // DefaultMQProducerWrapper.
        DefaultMQProducer producer = context.getBean("rocketMqProducer", DefaultMQProducer.class);
        return sendUntilConsumed(body, received, () -> producer.send(new Message(topic, body.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void sendAndConsumeRunThroughTheHooksAndAreRecordedByCatAndSleuth() throws Exception {
        assertThat(context.getBean("rocketMqProducer")).isInstanceOf(DefaultMQProducerWrapper.class);
        // The CAT root and a new Sleuth span surround the send. This lets the producer side attach
        // its transaction under root and carry the trace id into the message.
        Transaction root = Cat.newTransaction("Test", "root");
        Tracer tracer = Tracing.currentTracer();
        Span request = tracer.newTrace().start();
        MessageExt message;
        try (Tracer.SpanInScope ignored = tracer.withSpanInScope(request)) {
            message = sendUntilConsumed("t-main", "hello", CONSUMED);
        } finally {
            request.finish();
            root.complete();
        }
        assertThat(SENT).contains("hello");
        // root is completed before its children are read; the producer's send.t-main transaction
        // must be among them with status 0.
        assertThat(root.getChildren()).extracting(m -> m.getType() + "|" + m.getName() + "|" + m.getStatus()).contains("RocketMqProducer|send.t-main|0");
        // The listener runs under a consume transaction of its own but inside the sender's trace.
        // "null" is the group key, because none was set.
        assertThat(SEEN.get(message.getMsgId())).isEqualTo("MessageQueue|consume.t-main null " + request.context().traceIdString());
    }

    @Test
    void groupedMessageIsConsumedUnderItsKeyAndTheNextMessageWithoutIt() throws Exception {
        // The key is built from this host's IP; the assertions expect the consumer to run the
        // listener under it.
        String key = "dev_ip_" + NetUtils.getLocalIp();
        ServiceGroupUtils.setGroupKey(key);
        MessageExt grouped;
        try {
            grouped = sendUntilConsumed("t-main", "grouped", CONSUMED);
        } finally {
            // Cleared in finally so that "plain" is sent without a key, and a failed send leaves
            // no key on this thread for other tests.
            ServiceGroupContext.removeGroupKey();
        }
        MessageExt plain = sendUntilConsumed("t-main", "plain", CONSUMED);
        assertThat(grouped.getUserProperty("_talrevexServiceGroupKey")).isEqualTo(key);
        assertThat(SEEN.get(grouped.getMsgId())).contains(" " + key + " ");
        // With a single consume thread, " null " shows that the grouped message's key did not stay
        // on that thread.
        assertThat(SEEN.get(plain.getMsgId())).contains(" null ");
    }

    @Test
    void perfTestMarkGoesOutWithTheMessageAndAMarkedMessageIsDroppedWithoutAFootMarker() throws Exception {
        // Marks this thread as perf-test in scene1 for the send. markAsNormal in finally keeps the
        // mark off the sends of other tests.
        InternalPerfTestContext.markAsPerfTest("scene1", false);
        MessageExt marked;
        try {
            marked = sendUntilConsumed("t-main", "marked", CONSUMED);
        } finally {
            InternalPerfTestContext.markAsNormal();
        }
        assertThat(marked.getUserProperty("perfTest")).isEqualTo("true");
        assertThat(marked.getUserProperty("_talrevexPerfSceneId")).isEqualTo("scene1");
        // The message still reached CONSUMED through the consume hook, but the listener never ran
        // for it, so SEEN has no entry.
        assertThat(SEEN).doesNotContainKey(marked.getMsgId());
    }

    @Test
    void onsProducerSendsThroughTheLocalNameServer() throws Exception {
        // The ONS producer reaches the same local name server through talrevex.ons.name-srv-addr
        // and sends to t-main, so its message arrives in CONSUMED.
        Producer ons = context.getBean("onsProducer", Producer.class);
        assertThat(ons).isInstanceOf(ProducerWrapper.class);
        sendUntilConsumed("from ons", CONSUMED,
                () -> ons.send(new com.aliyun.openservices.ons.api.Message("t-main", "*", "from ons".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void listenerContainerConsumesForTheExtraConsumer() throws Exception {
        // Only the extra consumer's listener fills EXTRA, so this message must have gone through
        // c-extra.
        MessageExt message = sendUntilConsumed("t-extra", "extra", EXTRA);
        assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("extra");
    }
}
