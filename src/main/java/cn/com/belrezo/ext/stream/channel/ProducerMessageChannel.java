/*
 * Sends outgoing messages by passing them directly to an injected MessageHandler, after checking
 * that a handler was set and that the message carries a topic. Failures are logged and reported as
 * a false return instead of being thrown, so setMessageHandler must be called before the first
 * send.
 */
package cn.com.belrezo.ext.stream.channel;

import cn.com.belrezo.ext.stream.support.TopicOperater;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.AbstractMessageChannel;

/**
 * 生产者消息通道
 */
public class ProducerMessageChannel extends AbstractMessageChannel {

    private static final Logger log = LoggerFactory.getLogger(ProducerMessageChannel.class);

    /**
     * 消息处理程序
     */
    private MessageHandler messageHandler;

    /**
     * The timeout is ignored, and delivery happens on the caller's thread through handleMessage.
     */
    @Override
    protected boolean sendInternal(@NotNull Message<?> message, long timeout) {
        try {
            if (Objects.isNull(messageHandler)) {
                log.warn("未注入messageHandler,无法发送消息");
                // This exception is caught below, so the caller sees only a false return.
                throw new RuntimeException("未注入messageHandler,无法发送消息");
            }
            // TopicOperater reads the topic from the message, and a blank or missing topic stops
            // the send before the handler is reached.
            String topic = TopicOperater.findTopic(message);
            if (StringUtils.isBlank(topic)) {
                throw new RuntimeException("消息头缺乏Topic");
            }
            messageHandler.handleMessage(message);
            return true;
        } catch (Exception e) {
            log.error("stream消息发送失败", e);
            return false;
        }
    }

    /**
     * 设置 messageHandler
     *
     * @param messageHandler 消息处理程序
     */
    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }
}
