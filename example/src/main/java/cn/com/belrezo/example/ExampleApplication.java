/*
 * Starts the Spring application and also serves small pages. These are a greeting, two echo pages
 * that return a query parameter, an upload page, and send pages for RocketMQ and ONS. Two listener
 * beans log what they consume and acknowledge each message. Both producers are held through
 * ObjectProvider, so they are looked up only when a send page is called. If no producer bean
 * exists, getObject throws at that call rather than at startup.
 */
package cn.com.belrezo.example;

import cn.com.belrezo.ext.autoconfigure.security.dpefensivepolicy.CsrfOff;
import cn.com.belrezo.ext.stream.annotation.StreamListenerScan;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Producer;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Host application: starts the extension library through its spring.factories.
 */
@SpringBootApplication
@StreamListenerScan(packages = "cn.com.belrezo.example")
@RestController
public class ExampleApplication {

    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Autowired
    private ObjectProvider<DefaultMQProducer> rocketMqProducer;

    @Autowired
    private ObjectProvider<Producer> onsProducer;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }

    // a page that shows a parameter and an upload, for the security policies
    @GetMapping("/echo")
    public String echo(@RequestParam String q) {
        // Returns q unchanged, so the answer shows what reached the handler.
        return q;
    }

    /**
     * Differs from /echo only by the CsrfOff marker, so the two pages can be compared under the
     * library's policies.
     */
    @CsrfOff
    @GetMapping("/echo-open")
    public String echoOpen(@RequestParam String q) {
        return q;
    }

    @PostMapping("/upload")
    public String upload(@RequestParam MultipartFile file) {
        // The file is not stored anywhere; only its original name is echoed.
        return "stored " + file.getOriginalFilename();
    }

    // the host's message listeners and a page that sends
    @Bean
    public LoggingRocketMqListener bootRocketMqMessageListener() {
        return new LoggingRocketMqListener();
    }

    @Bean
    public LoggingOnsListener bootOnsMessageListener() {
        return new LoggingOnsListener();
    }

    /**
     * Logs each message in the batch, with its body decoded as UTF-8 and its
     * "_talrevexServiceGroupKey" user property, which prints null when absent. It then reports the
     * whole batch as consumed successfully.
     */
    static class LoggingRocketMqListener implements MessageListenerConcurrently {
        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
            msgs.forEach(m -> log.info("rocketmq consumed {} '{}' group={}", m.getTopic(),
                    new String(m.getBody(), StandardCharsets.UTF_8), m.getUserProperty("_talrevexServiceGroupKey")));
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }

    /**
     * Logs topic and UTF-8 body, then commits the message.
     */
    static class LoggingOnsListener implements com.aliyun.openservices.ons.api.MessageListener {
        @Override
        public Action consume(com.aliyun.openservices.ons.api.Message message, ConsumeContext context) {
            log.info("ons consumed {} '{}'", message.getTopic(), new String(message.getBody(), StandardCharsets.UTF_8));
            return Action.CommitMessage;
        }
    }

    @GetMapping("/mq/send")
    public String send(@RequestParam String topic, @RequestParam String body) throws Exception {
        // Sends a message with the given topic and no tag. The RocketMQ send called here blocks
        // until it has a result, and the status name, such as SEND_OK, is returned.
        return rocketMqProducer.getObject().send(new Message(topic, body.getBytes(StandardCharsets.UTF_8))).getSendStatus().name();
    }

    @GetMapping("/ons/send")
    public String sendOns(@RequestParam String topic, @RequestParam String body) {
        // Sends with tag "*" and returns the message id assigned to the send.
        return onsProducer.getObject().send(new com.aliyun.openservices.ons.api.Message(topic, "*", body.getBytes(StandardCharsets.UTF_8))).getMessageId();
    }
}
