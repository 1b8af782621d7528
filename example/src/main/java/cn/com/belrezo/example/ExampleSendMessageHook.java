/*
 * Logs the outcome of each RocketMQ send once it has finished, and does nothing before a send.
 * hookName supplies the name the hook carries.
 */
package cn.com.belrezo.example;

import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The host's send hook: the library registers it on the RocketMQ producer, and it logs each send.
 */
@Component
public class ExampleSendMessageHook implements SendMessageHook {

    private static final Logger log = LoggerFactory.getLogger(ExampleSendMessageHook.class);

    @Override
    public String hookName() {
        return "exampleSendLog";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        // After a send, the context holds a send result or, if the send failed, an exception. The
        // result is logged when present, and the exception otherwise.
        log.info("rocketmq sent to {}: {}", context.getMessage().getTopic(),
                context.getSendResult() == null ? context.getException() : context.getSendResult());
    }
}
