/*
 * A pass-through Producer. Each of its nine methods calls the same method on the wrapped producer
 * with the same arguments and returns that result, adding nothing of its own.
 */
package cn.com.belrezo.ext.autoconfigure.ons;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;

import java.util.Properties;
import java.util.concurrent.ExecutorService;

/**
 * The ONS producer that OnsAutoConfiguration exposes as bean "onsProducer"; every call goes to the
 * client's producer.
 */
public class ProducerWrapper implements Producer {

    private final Producer delegate;

    /**
     * Stored without a null check, so a null delegate fails only on the first call.
     */
    public ProducerWrapper(Producer delegate) {
        this.delegate = delegate;
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void shutdown() {
        // Lifecycle belongs to the delegate: shutting down the wrapper shuts down the client
        // producer it wraps.
        delegate.shutdown();
    }

    @Override
    public boolean isStarted() {
        return delegate.isStarted();
    }

    @Override
    public boolean isClosed() {
        return delegate.isClosed();
    }

    @Override
    public void updateCredential(Properties credentialProperties) {
        delegate.updateCredential(credentialProperties);
    }

    @Override
    public SendResult send(Message message) {
        // Exceptions thrown by the client's send reach the caller unchanged, with no retry here.
        return delegate.send(message);
    }

    @Override
    public void sendOneway(Message message) {
        delegate.sendOneway(message);
    }

    @Override
    public void sendAsync(Message message, SendCallback sendCallback) {
        // The callback runs on the delegate's executor, which setCallbackExecutor below can
        // replace.
        delegate.sendAsync(message, sendCallback);
    }

    @Override
    public void setCallbackExecutor(ExecutorService callbackExecutor) {
        delegate.setCallbackExecutor(callbackExecutor);
    }
}
