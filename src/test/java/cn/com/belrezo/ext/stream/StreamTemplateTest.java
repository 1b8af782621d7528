package cn.com.belrezo.ext.stream;

import cn.com.belrezo.ext.stream.exception.StreamException;
import cn.com.belrezo.ext.stream.support.StreamMessage;
import cn.com.belrezo.ext.stream.support.StreamTemplate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class StreamTemplateTest {

    @Configuration
    @EnableAutoConfiguration
    static class Host {
    }

    private static ConfigurableApplicationContext context;
    private static final List<Message<?>> received = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() {
        context = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run(
                "--spring.main.banner-mode=off", "--eureka.client.enabled=false",
                "--spring.autoconfigure.exclude=cn.com.belrezo.ext.autoconfigure.initserver.InitServerAutoConfiguration",
                "--spring.cloud.stream.bindings.orders.binder=loop",
                "--spring.cloud.stream.bindings.orders.producer.enable=true",
                "--spring.cloud.stream.bindings.orders.producer.default-topic=order-topic",
                "--spring.cloud.stream.bindings.orders.consumer.enable=true",
                "--spring.cloud.stream.bindings.plain.binder=loop");
        context.getBean("ordersInputChannel", SubscribableChannel.class).subscribe(received::add);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void sentEventComesBackOnTheBoundInputChannelWithItsTopic() {
        StreamTemplate template = context.getBean(StreamTemplate.class);
        received.clear();
        template.send("orders", "first");
        StreamMessage custom = () -> "custom-topic";
        template.send("orders", custom);

        assertThat(received).hasSize(2);
        assertThat(received.get(0).getHeaders().get("TOPIC")).isEqualTo("order-topic");
        assertThat(received.get(0).getHeaders().get("BINGING_NAME")).isEqualTo("orders");
        assertThat(received.get(1).getHeaders().get("TOPIC")).isEqualTo("custom-topic");
    }

    @Test
    void sendWithoutATopicOrABindingFails() {
        StreamTemplate template = context.getBean(StreamTemplate.class);
        assertThatThrownBy(() -> template.send("plain", "x")).isInstanceOf(StreamException.class);
        assertThatThrownBy(() -> template.send("missing", "x")).isInstanceOf(IllegalArgumentException.class);
        StreamMessage blank = () -> "";
        assertThatThrownBy(() -> template.send("orders", blank)).isInstanceOf(StreamException.class);
    }
}
