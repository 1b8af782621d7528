/*
 * Publishes an event to the output channel of a named binding. send writes the binding name and a
 * topic into the message headers. The topic comes from the event itself when it implements
 * StreamMessage or StreamMesseage, and otherwise from the binding's configured default producer
 * topic. The injected converter then turns the event and headers into a Message, which is sent on
 * the OUTPUT binding registered under that name.
 */
package cn.com.belrezo.ext.stream.support;

import cn.com.belrezo.ext.stream.binding.Binding;
import cn.com.belrezo.ext.stream.binding.BindingService;
import cn.com.belrezo.ext.stream.channel.ChannelKey;
import cn.com.belrezo.ext.stream.channel.ChannelType;
import cn.com.belrezo.ext.stream.config.BindingProperties;
import cn.com.belrezo.ext.stream.config.BindingServiceProperties;
import cn.com.belrezo.ext.stream.exception.StreamException;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.support.AbstractMessageChannel;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class StreamTemplate {
    private static final Logger log = LoggerFactory.getLogger(StreamTemplate.class);

    @Resource
    private CompositeMessageConverter compositeMessageConverter;
    @Resource
    private BindingService bindingService;
    @Resource
    private BindingServiceProperties bindingServiceProperties;

    public void send(String bindingName, Object event) {
        Map<String, Object> headers = Maps.newLinkedHashMap();
        // Header keys are literal strings, so anything reading these headers must use exactly the
        // same spellings.
        headers.put("BINGING_NAME", bindingName);
        // An event implementing both interfaces takes its topic from StreamMessage.
        if (event instanceof StreamMessage || event instanceof StreamMesseage) {
            String topic = event instanceof StreamMessage ? ((StreamMessage) event).topic() : ((StreamMesseage) event).topic();
            // A null or empty topic from the event throws here instead of falling back to the
            // binding default.
            if (StringUtils.isEmpty(topic)) {
                throw new StreamException("StreamMesseage 的 topic不能为空");
            }
            headers.put("TOPIC", topic);
        } else {
            // Only events without a topic of their own need the binding configured; a missing binding fails
            // the Assert with IllegalArgumentException.
            BindingProperties bindingProperties = bindingServiceProperties.getBindings().get(bindingName);
            Assert.notNull(bindingProperties, "未配置[" + bindingName + "]对应的通道");
            String defaultTopic = bindingProperties.getProducer().getDefaultTopic();
            if (StringUtils.isEmpty(defaultTopic)) {
                throw new StreamException("未能解析出消息中的topic,请确保事件对象实现StreamMesseage接口或者给binding设置默认topic");
            }
            headers.put("TOPIC", defaultTopic);
        }
        // The converter returns null when no converter accepts the event; that case is only
        // logged, and send returns without publishing or throwing.
        Message<?> message = compositeMessageConverter.toMessage(event, new MessageHeaders(headers));
        if (Objects.isNull(message)) {
            log.warn("Stream事件[" + event.getClass().getName() + "]未能正常发布,请提供对应的MessageConverter转化器");
            return;
        }
        // The binding is looked up only after conversion succeeds, so an event dropped above never
        // reaches it.
        ChannelKey key = new ChannelKey(bindingName, ChannelType.OUTPUT);
        Binding binding = bindingService.getBinding(key);
        AbstractMessageChannel producerMessageChannel = binding.getMessageChannel();
        producerMessageChannel.send(message);
    }
}
