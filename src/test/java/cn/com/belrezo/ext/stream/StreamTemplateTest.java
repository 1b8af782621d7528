/*
 * Boots a non-web application with auto-configuration and a listener scan. The orders and replies
 * bindings both use the loop binder with producer and consumer enabled, while plain sets only its
 * binder. Listener.onOrder receives what StreamTemplate sends to orders, and its return value is
 * sent on to replies, where onReply collects it. One context, started in @BeforeAll and closed in
 * @AfterAll, serves both tests, and the static lists gather what the listeners see.
 */
package cn.com.belrezo.ext.stream;

import cn.com.belrezo.ext.stream.annotation.StreamListener;
import cn.com.belrezo.ext.stream.annotation.StreamListenerScan;
import cn.com.belrezo.ext.stream.exception.StreamException;
import cn.com.belrezo.ext.stream.support.StreamMessage;
import cn.com.belrezo.ext.stream.support.StreamMesseage;
import cn.com.belrezo.ext.stream.support.StreamTemplate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class StreamTemplateTest {

    /**
     * Copy-on-write lists let listeners add while the test thread reads without a
     * ConcurrentModificationException.
     */
    private static final List<Message<?>> RECEIVED = new CopyOnWriteArrayList<>();
    private static final List<Message<?>> REPLIES = new CopyOnWriteArrayList<>();

    @Configuration
    @EnableAutoConfiguration
    @StreamListenerScan(packages = "cn.com.belrezo.ext.stream")
    static class Host {
        @Bean
        Listener listener() {
            return new Listener();
        }
    }

    public static class Listener {
        /**
         * output names the binding that the method's return value is sent to.
         */
        @StreamListener(value = "orders", output = "replies")
        public String onOrder(Message<?> message) {
            RECEIVED.add(message);
            // TOPIC holds the topic the message was sent with: the binding's default-topic, or the
            // one the message itself supplies.
            return "reply to " + message.getHeaders().get("TOPIC");
        }

        @StreamListener("replies")
        public void onReply(Message<?> message) {
            REPLIES.add(message);
        }
    }

    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        // Properties are passed as command-line arguments, so they take precedence over any
        // application properties on the test class path.
        context = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run(
                "--spring.main.banner-mode=off", "--eureka.client.enabled=false", "--server.port=0",
                "--spring.cloud.stream.bindings.orders.binder=loop",
                "--spring.cloud.stream.bindings.orders.producer.enable=true",
                "--spring.cloud.stream.bindings.orders.producer.default-topic=order-topic",
                "--spring.cloud.stream.bindings.orders.consumer.enable=true",
                "--spring.cloud.stream.bindings.replies.binder=loop",
                "--spring.cloud.stream.bindings.replies.producer.enable=true",
                "--spring.cloud.stream.bindings.replies.consumer.enable=true",
                "--spring.cloud.stream.bindings.plain.binder=loop");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void listenerGetsWhatIsSentWithItsTopicAndItsResultGoesToTheOutputBinding() {
        StreamTemplate template = context.getBean(StreamTemplate.class);
        // A plain String carries no topic of its own, so the binding's default-topic, order-topic,
        // is used.
        template.send("orders", "first");
        // A StreamMesseage supplies its own topic, custom-topic, which replaces the default.
        StreamMesseage custom = () -> "custom-topic";
        template.send("orders", custom);

        // The loop binder delivers on the sending thread, so both messages and both replies have
        // arrived once send returns, and the checks need no waiting.
        assertThat(RECEIVED).extracting(m -> m.getHeaders().get("TOPIC")).containsExactly("order-topic", "custom-topic");
        assertThat(RECEIVED.get(0).getHeaders().get("BINGING_NAME")).isEqualTo("orders");
        assertThat(REPLIES).extracting(m -> (Object) m.getPayload()).containsExactly("reply to order-topic", "reply to custom-topic");
        assertThat(RECEIVED.get(0).getHeaders()).containsKey("contentType");
        // The reply must keep the BINGING_NAME of the orders binding it came from and must not
        // carry the contentType header that the original had.
        assertThat(REPLIES.get(0).getHeaders()).containsEntry("BINGING_NAME", "orders").doesNotContainKey("contentType");
    }

    @Test
    void sendWithoutATopicOrABindingFails() {
        StreamTemplate template = context.getBean(StreamTemplate.class);
        // plain has a binding but cannot send, giving StreamException; missing has no binding at
        // all, giving IllegalArgumentException.
        assertThatThrownBy(() -> template.send("plain", "x")).isInstanceOf(StreamException.class);
        assertThatThrownBy(() -> template.send("missing", "x")).isInstanceOf(IllegalArgumentException.class);
        // A StreamMessage with an empty topic is refused even on orders, so an empty topic does
        // not fall back to the default.
        StreamMessage blank = () -> "";
        assertThatThrownBy(() -> template.send("orders", blank)).isInstanceOf(StreamException.class);
    }
}
