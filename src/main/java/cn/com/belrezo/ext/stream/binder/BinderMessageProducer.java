/*
 * Inbound endpoint that a binder builds for a consumer binding; SubscribableBinding sets its
 * output channel before init.
 */
package cn.com.belrezo.ext.stream.binder;

import org.springframework.integration.core.MessageProducer;

public interface BinderMessageProducer extends MessageProducer {

    /**
     * init producer
     */
    void init();

    /**
     * stop producer
     */
    void stopListener();

}
