package cn.com.belrezo.ext.autoconfigure.rocketmq;

import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.Data;

/**
 * RocketMQ client settings under talrevex.rocketmq: the name server, one producer, one main consumer
 * and up to three extra consumers (talrevex.rocketmq.extra-consumer[0..2]).
 */
@Data
@ConfigurationProperties(prefix = "talrevex.rocketmq")
public class RocketMqProperties {

    /**
     * Name server address list, e.g. 127.0.0.1:9876;127.0.0.2:9876
     */
    private String nameSrvAddr;

    private ProducerProperties producer = new ProducerProperties();

    private ConsumerProperties consumer = new ConsumerProperties();

    /**
     * Empty by default; only entries 0 to 2 ever get consumer beans.
     */
    private ConsumerProperties[] extraConsumer = new ConsumerProperties[0];

    @Data
    public static class ProducerProperties {
        private boolean enable;
        private String group;
        private int sendMsgTimeoutMillis = 3000;
    }

    @Data
    public static class ConsumerProperties {
        private boolean enable;
        private String group;
        /**
         * Comma separated topics; each is subscribed with "*".
         */
        private String topics;
        /**
         * Consume thread count; 0 or less keeps the client's default.
         */
        private Integer consumeThreadNums = 0;
        /**
         * -1 keeps the client's default (16).
         */
        private int maxReconsumeTimes = -1;
        /**
         * Number of messages handed to the listener per call. Keep it at 1 where service-group
         * routing is used, because batches of more than one are never forwarded.
         */
        private int consumeMessageBatchMaxSize = 1;
        /**
         * CLUSTERING or BROADCASTING
         */
        private org.apache.rocketmq.spring.annotation.MessageModel messageModel = org.apache.rocketmq.spring.annotation.MessageModel.CLUSTERING;

        /**
         * Converts the annotation enum to the client's MessageModel by constant name, so both
         * enums must share the same names.
         */
        public MessageModel getMessageModelEnum() {
            return MessageModel.valueOf(messageModel.name());
        }
    }
}
