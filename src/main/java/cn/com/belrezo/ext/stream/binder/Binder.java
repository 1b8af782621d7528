/*
 * Binder contract: from one binding's properties it builds the outbound handler for producers and
 * the inbound endpoint for consumers.
 */
package cn.com.belrezo.ext.stream.binder;

import cn.com.belrezo.ext.stream.config.BindingProperties;

public interface Binder {


    BinderMessageHandler createProducerMessageHandler(BindingProperties bindingProperties);

    BinderMessageProducer createConsumerEndpoint(BindingProperties bindingProperties);

}
