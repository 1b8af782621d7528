/*
 * Lifecycle contract for one bound channel: doBinding connects it to its binder, and stop releases
 * it.
 */
package cn.com.belrezo.ext.stream.binding;

import org.springframework.messaging.support.AbstractMessageChannel;

public interface Binding {

    /**
     * 绑定
     */
    void doBinding();

    /**
     * 释放
     */
    void stop();


    /**
     * 绑定的channel
     */
    AbstractMessageChannel getMessageChannel();
}
