package cn.com.belrezo.ext.autoconfigure.rocketmq;

import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.handler.MutableSpan;
import brave.handler.SpanHandler;
import brave.propagation.TraceContext;

import cn.com.belrezo.ext.autoconfigure.rocketmq.cat.RocketmqCatAspect;
import cn.com.belrezo.ext.autoconfigure.rocketmq.perftest.RocketMqPerfAspect;
import cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth.RocketmqSleuthConsumeMessageHook;
import cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth.RocketmqSleuthPlugin;
import cn.com.talrevex.boot.perftest.InternalPerfTestContext;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The send and consume aspects, each on a producer that keeps what it is given and on a listener.
 */
class RocketMqAspectsTest {

    static class LocalProducer extends DefaultMQProducer {
        final List<Message> sent = new ArrayList<>();

        @Override
        public SendResult send(Message msg) {
            sent.add(msg);
            SendResult result = new SendResult();
            result.setSendStatus(SendStatus.SEND_OK);
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(T target, boolean targetClass, Object aspect) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.setProxyTargetClass(targetClass);
        factory.addAspect(aspect);
        return (T) factory.getProxy();
    }

    private static MessageExt received(Message sent) {
        MessageExt ext = new MessageExt();
        ext.setTopic(sent.getTopic());
        ext.setBody(sent.getBody());
        MessageAccessor.setProperties(ext, new HashMap<>(sent.getProperties()));
        return ext;
    }

    @Test
    void catRecordsSendAndConsumeUnderTheTopic() throws Exception {
        System.setProperty("CAT_HOME", "target/cat/");
        Transaction root = Cat.newTransaction("Test", "root");
        LocalProducer target = new LocalProducer();
        proxy((DefaultMQProducer) target, true, new RocketmqCatAspect()).send(new Message("t1", "a".getBytes()));
        MessageListenerConcurrently listener = proxy((MessageListenerConcurrently) (msgs, ctx) -> ConsumeConcurrentlyStatus.CONSUME_SUCCESS,
                false, new RocketmqCatAspect());
        listener.consumeMessage(Collections.singletonList(received(target.sent.get(0))), null);
        root.complete();
        assertThat(root.getChildren().stream().map(m -> m.getType() + "|" + m.getName() + "|" + m.getStatus()).collect(Collectors.toList()))
                .containsExactly("RocketMqProducer|send.t1|0", "MessageQueue|consume.t1|0");
    }

    @Test
    void sleuthCarriesTheTraceFromSendThroughTheConsumeHookToTheListener() throws Exception {
        List<MutableSpan> spans = new ArrayList<>();
        Tracing tracing = Tracing.newBuilder().addSpanHandler(new SpanHandler() {
            @Override
            public boolean end(TraceContext context, MutableSpan span, Cause cause) {
                spans.add(span);
                return true;
            }
        }).build();
        try {
            RocketmqSleuthConsumeMessageHook hook = new RocketmqSleuthConsumeMessageHook();
            RocketmqSleuthPlugin plugin = new RocketmqSleuthPlugin();
            ReflectionTestUtils.setField(plugin, "tracer", tracing.tracer());
            ReflectionTestUtils.setField(plugin, "tracing", tracing);
            ReflectionTestUtils.setField(plugin, "rocketmqSleuthConsumeMessageHook", hook);
            plugin.init();

            LocalProducer target = new LocalProducer();
            Tracer tracer = tracing.tracer();
            Span request = tracer.newTrace().start();
            try (Tracer.SpanInScope ignored = tracer.withSpanInScope(request)) {
                proxy((DefaultMQProducer) target, true, plugin).send(new Message("t1", "a".getBytes()));
            } finally {
                request.finish();
            }

            AtomicInteger calls = new AtomicInteger();
            RocketMQListener<String> listener = proxy((RocketMQListener<String>) body -> calls.incrementAndGet(), false, plugin);
            ConsumeMessageContext context = new ConsumeMessageContext();
            context.setMsgList(Collections.singletonList(received(target.sent.get(0))));
            hook.consumeMessageBefore(context);
            listener.onMessage("a");
            hook.consumeMessageAfter(context);

            assertThat(calls).hasValue(1);
            assertThat(spans).extracting(MutableSpan::name).containsExactly("rocketmq-send", null, "rocketmq-consume");
            assertThat(spans).extracting(MutableSpan::traceId).containsOnly(request.context().traceIdString());
        } finally {
            tracing.close();
        }
    }

    @Test
    void perfTestMarkGoesOutWithTheMessageAndAMarkedMessageIsDroppedWithoutAFootMarker() throws Exception {
        LocalProducer target = new LocalProducer();
        InternalPerfTestContext.markAsPerfTest("scene1", false);
        try {
            proxy((DefaultMQProducer) target, true, new RocketMqPerfAspect()).send(new Message("t1", "a".getBytes()));
        } finally {
            InternalPerfTestContext.markAsNormal();
        }
        assertThat(target.sent.get(0).getUserProperty("perfTest")).isEqualTo("true");
        assertThat(target.sent.get(0).getUserProperty("_talrevexPerfSceneId")).isEqualTo("scene1");

        AtomicInteger calls = new AtomicInteger();
        MessageListenerConcurrently listener = proxy((MessageListenerConcurrently) (msgs, ctx) -> {
            calls.incrementAndGet();
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }, false, new RocketMqPerfAspect());
        assertThat(listener.consumeMessage(Collections.singletonList(received(target.sent.get(0))), null))
                .isEqualTo(ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
        assertThat(calls).hasValue(0);
    }
}
