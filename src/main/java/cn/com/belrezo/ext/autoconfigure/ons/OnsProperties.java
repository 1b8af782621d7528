package cn.com.belrezo.ext.autoconfigure.ons;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * ONS client settings under talrevex.ons. With name-srv-addr set the clients talk to that RocketMQ
 * name server directly.
 */
@Data
@ConfigurationProperties(prefix = "talrevex.ons")
public class OnsProperties {

    /**
     * Mandatory whenever a producer or consumer is built, because null values cannot be put into
     * java.util.Properties.
     */
    private String accessKey;

    private String secretKey;

    private String nameSrvAddr;

    private ProducerProperties producer = new ProducerProperties();

    private ConsumerProperties consumer = new ConsumerProperties();

    @Data
    public static class ProducerProperties {
        /**
         * The auto-configuration condition reads the property talrevex.ons.producer.enable
         * directly, not this field.
         */
        private boolean enable;
        /**
         * ProducerId
         */
        private String group;
        /**
         * 3000 ms, so a send waits up to 3 seconds by default.
         */
        private int sendMsgTimeoutMillis = 3000;
    }

    @Data
    public static class ConsumerProperties {
        private boolean enable;
        /**
         * ConsumerId
         */
        private String group;
        /**
         * Comma separated topics; each is subscribed with "*".
         */
        private String topics;
        private int maxReconsumeTimes = 16;
        /**
         * 0 or less keeps the client's default.
         */
        private int consumeThreadNums;
    }
}
