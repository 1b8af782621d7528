package cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex;

import cn.com.belrezo.ext.autoconfigure.rocketmq.RocketMqProperties;

/**
 * Settings of one consumer run by a TalrevexRocketmqListenerContainer: the same settings as a
 * talrevex.rocketmq consumer, except that an unset thread count means the container's 64.
 */
public class ConsumerProperties extends RocketMqProperties.ConsumerProperties {

    public ConsumerProperties() {
        // Replaces any inherited default with null, which the container reads as unset and so uses
        // its own 64.
        setConsumeThreadNums(null);
    }
}
