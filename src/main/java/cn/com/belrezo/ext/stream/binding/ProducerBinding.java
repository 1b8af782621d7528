package cn.com.belrezo.ext.stream.binding;

import cn.com.belrezo.ext.stream.binder.BinderMessageHandler;
import cn.com.belrezo.ext.stream.channel.ProducerMessageChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer-side binding: the bound channel hands each message to the binder's handler.
 */
public class ProducerBinding extends AbstructBinding {

    private static final Logger log = LoggerFactory.getLogger(ProducerBinding.class);

    @Override
    public void doBinding() {
        // The channel receives the handler before the handler starts. Any failure, including a
        // ClassCastException when the channel or handler is of another type, is rethrown unchecked
        // so the caller sees it.
        try {
            ((ProducerMessageChannel) getMessageChannel()).setMessageHandler(getMessageHandler());
            ((BinderMessageHandler) getMessageHandler()).start();
        } catch (Exception e) {
            log.error("绑定器启动失败", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Stop failures are only logged so shutdown continues with the other bindings.
     */
    @Override
    public void stop() {
        try {
            ((BinderMessageHandler) getMessageHandler()).stop();
        } catch (Exception e) {
            log.error("绑定器停止失败", e);
        }
    }
}
