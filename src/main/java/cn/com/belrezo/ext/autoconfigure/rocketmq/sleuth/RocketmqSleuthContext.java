/*
 * FIFO holder of a batch's messages, handed out one per poll in list order; poll returns null once
 * all are taken.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.apache.rocketmq.common.message.MessageExt;

public class RocketmqSleuthContext {
    private final Queue<MessageExt> queue = new ArrayDeque<>();

    public MessageExt poll() {
        return queue.poll();
    }

    protected void initContext(List<MessageExt> messageExtList) {
        queue.addAll(messageExtList);
    }
}
