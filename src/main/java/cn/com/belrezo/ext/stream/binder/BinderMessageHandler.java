/*
 * Outbound message handler that a binder builds for a producer binding, with explicit start and
 * stop calls.
 */
package cn.com.belrezo.ext.stream.binder;

import org.springframework.messaging.MessageHandler;

public interface BinderMessageHandler extends MessageHandler {

    /**
     * start handler
     */
    void start();

    /**
     * stop handler
     */
    void stop();
}
