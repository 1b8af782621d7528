/*
 * Stores, per consuming thread, a queue holding the batch about to be consumed. The queue is set
 * before consumption and removed after it, so listener advice on that thread can read it through
 * getRocketmqSleuthContext.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth;

import java.util.List;
import java.util.Objects;

import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.common.message.MessageExt;

public class RocketmqSleuthConsumeMessageHook implements ConsumeMessageHook {
    private final ThreadLocal<RocketmqSleuthContext> contextThreadLocal = new ThreadLocal<>();

    @Override
    public String hookName() {
        return "sleuth-hook";
    }

    protected RocketmqSleuthContext getRocketmqSleuthContext() {
        return contextThreadLocal.get();
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        List<MessageExt> messages = context.getMsgList();
        // Null or empty batches store nothing, which leaves listener advice untraced.
        if (Objects.isNull(messages) || messages.isEmpty()) {
            return;
        }

        RocketmqSleuthContext sleuthContext = new RocketmqSleuthContext();
        sleuthContext.initContext(messages);
        contextThreadLocal.set(sleuthContext);
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        // Removed unconditionally so a finished batch's context does not carry over to the next
        // batch on the same pooled thread.
        contextThreadLocal.remove();
    }
}
