/*
 * Acts both as the FactoryBean and as the Binder it produces, connecting producers and consumers
 * of the same binding in memory. A consumer endpoint records its output channel in the shared
 * inputs map under the binding name in init, and removes that entry in stopListener. A producer
 * handler looks the channel up in that map for each message and sends to it. The consumer's init
 * must therefore run before the first send on a binding. Before that, the lookup returns null and
 * the send throws NullPointerException.
 */
package cn.com.belrezo.example;

import cn.com.belrezo.ext.stream.binder.Binder;
import cn.com.belrezo.ext.stream.binder.BinderFactoryBean;
import cn.com.belrezo.ext.stream.binder.BinderMessageHandler;
import cn.com.belrezo.ext.stream.binder.BinderMessageProducer;
import cn.com.belrezo.ext.stream.config.BindingProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * The host's binder, named "memory" in META-INF/stream.binders: what a binding's producer sends is
 * handed to the input channel of the same binding in this JVM.
 */
public class ExampleMemoryBinderFactoryBean extends BinderFactoryBean<Binder> implements Binder {

    /**
     * Holds one channel per binding name. A second consumer endpoint with the same name replaces
     * the first.
     */
    private final Map<String, MessageChannel> inputs = new ConcurrentHashMap<>();

    @Override
    public Binder getObject() {
        return this;
    }

    @Override
    public Class<?> getObjectType() {
        return Binder.class;
    }

    @Override
    public BinderMessageHandler createProducerMessageHandler(BindingProperties binding) {
        return new BinderMessageHandler() {
            public void start() {
            }

            public void stop() {
            }

            public void handleMessage(Message<?> message) {
                // The lookup happens per message, so a consumer registered after this handler was
                // created still receives later messages.
                inputs.get(binding.getBindingName()).send(message);
            }
        };
    }

    @Override
    public BinderMessageProducer createConsumerEndpoint(BindingProperties binding) {
        return new BinderMessageProducer() {
            private MessageChannel channel;

            public void setOutputChannel(MessageChannel channel) {
                this.channel = channel;
            }

            public MessageChannel getOutputChannel() {
                return channel;
            }

            // setOutputChannel must be called before init. Otherwise a null channel is put, and
            // ConcurrentHashMap throws NullPointerException.
            public void init() {
                inputs.put(binding.getBindingName(), channel);
            }

            // Removes whatever channel is registered under the name, even one put there by another
            // endpoint of the same binding.
            public void stopListener() {
                inputs.remove(binding.getBindingName());
            }
        };
    }
}
