/*
 * Base for bindings that holds the message handler and channel, which BindingService sets before
 * calling doBinding. Subclasses implement doBinding and stop.
 */
package cn.com.belrezo.ext.stream.binding;

import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.AbstractMessageChannel;

public abstract class AbstructBinding implements Binding{

    /**
     * BindingService sets this only for producer bindings; SubscribableBinding leaves it null and
     * keeps its own endpoint instead.
     */
    private MessageHandler messageHandler;

    private AbstractMessageChannel messageChannel;

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public AbstractMessageChannel getMessageChannel() {
        return messageChannel;
    }

    public void setMessageChannel(AbstractMessageChannel messageChannel) {
        this.messageChannel = messageChannel;
    }

}
