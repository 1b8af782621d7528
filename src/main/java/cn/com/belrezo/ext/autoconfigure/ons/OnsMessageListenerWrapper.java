package cn.com.belrezo.ext.autoconfigure.ons;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;

/**
 * An ONS MessageListener bean as OnsAutoConfiguration hands it to the consumer; every message goes
 * to the bean.
 */
public class OnsMessageListenerWrapper implements MessageListener {

    private final MessageListener delegate;

    public OnsMessageListenerWrapper(MessageListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Pure pass-through: the Action returned and any exception thrown are the delegate's own.
     */
    @Override
    public Action consume(Message message, ConsumeContext context) {
        return delegate.consume(message, context);
    }
}
