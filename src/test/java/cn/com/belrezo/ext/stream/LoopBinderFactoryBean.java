/*
 * Supplies an in-memory Binder that connects each binding's producer straight to its consumer. A
 * consumer endpoint registers itself under its binding name in a shared map on init and removes
 * itself on stopListener. The producer handler looks the name up in that map for each message and
 * sends it to that consumer's output channel on the calling thread. A consumer for the binding
 * must therefore be initialised and given its output channel before anything is sent on that
 * binding.
 */
package cn.com.belrezo.ext.stream;

import cn.com.belrezo.ext.stream.binder.Binder;
import cn.com.belrezo.ext.stream.binder.BinderFactoryBean;
import cn.com.belrezo.ext.stream.binder.BinderMessageHandler;
import cn.com.belrezo.ext.stream.binder.BinderMessageProducer;
import cn.com.belrezo.ext.stream.config.BindingProperties;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A binder handed in by the test: what a binding's producer sends comes back on that binding's consumer.
 */
public class LoopBinderFactoryBean extends BinderFactoryBean<Binder> {

    /**
     * Keyed by binding name, one consumer per name: a second init under the same name replaces the
     * first, and every Binder this bean returns shares the map.
     */
    private final Map<String, BinderMessageProducer> consumers = new ConcurrentHashMap<>();

    @Override
    public Binder getObject() {
        return new Binder() {
            @Override
            public BinderMessageHandler createProducerMessageHandler(BindingProperties bindingProperties) {
                return new BinderMessageHandler() {
                    @Override
                    public void start() {
                    }

                    @Override
                    public void stop() {
                    }

                    @Override
                    public void handleMessage(Message<?> message) {
                        // If no consumer is registered under the name, get returns null and the
                        // send throws a NullPointerException. Otherwise delivery is synchronous,
                        // so the consumer's handling runs inside this call.
                        consumers.get(bindingProperties.getBindingName()).getOutputChannel().send(message);
                    }
                };
            }

            @Override
            public BinderMessageProducer createConsumerEndpoint(BindingProperties bindingProperties) {
                return new BinderMessageProducer() {
                    private MessageChannel outputChannel;

                    @Override
                    public void init() {
                        // Registration happens on init, not on creation, so a consumer endpoint
                        // receives nothing until init has run.
                        consumers.put(bindingProperties.getBindingName(), this);
                    }

                    @Override
                    public void stopListener() {
                        consumers.remove(bindingProperties.getBindingName());
                    }

                    @Override
                    public void setOutputChannel(MessageChannel outputChannel) {
                        // The channel is set by the caller after creation, and handleMessage sends
                        // through whatever channel is set at that moment.
                        this.outputChannel = outputChannel;
                    }

                    @Override
                    public MessageChannel getOutputChannel() {
                        return outputChannel;
                    }
                };
            }
        };
    }

    @Override
    public Class<?> getObjectType() {
        // Reports Binder as the product type so the container can match this factory bean by type
        // before creating the object.
        return Binder.class;
    }
}
