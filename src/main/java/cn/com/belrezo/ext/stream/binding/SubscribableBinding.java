/*
 * Consumer-side binding. doBinding points the binder's inbound endpoint at the bound channel and
 * initialises it; stop stops the endpoint's listener.
 */
package cn.com.belrezo.ext.stream.binding;

import cn.com.belrezo.ext.stream.binder.BinderMessageProducer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscribableBinding extends AbstructBinding {

    private static final Logger log = LoggerFactory.getLogger(SubscribableBinding.class);

    private BinderMessageProducer messageProducer;


    @Override
    public void doBinding() {
        try {
            // The channel is set before init; any failure is logged and rethrown as a
            // RuntimeException, which aborts startup in BindingService.
            messageProducer.setOutputChannel(getMessageChannel());
            messageProducer.init();
        } catch (Exception e) {
            log.error("绑定器启动失败", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void stop() {
        try {
            // Failures while stopping are only logged, so destroy goes on to stop the remaining
            // bindings.
            messageProducer.stopListener();
        } catch (Exception e) {
            log.error("绑定器停止失败", e);
        }
    }


    public void setMessageProducer(BinderMessageProducer messageProducer) {
        this.messageProducer = messageProducer;
    }


}
