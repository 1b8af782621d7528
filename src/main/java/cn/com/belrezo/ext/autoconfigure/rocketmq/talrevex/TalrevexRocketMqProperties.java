package cn.com.belrezo.ext.autoconfigure.rocketmq.talrevex;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Consumers run on the rocketmq-spring name server (rocketmq.name-server): rocketmq.talrevex.consumer
 * listens with bean "bootRocketMqMessageListener", rocketmq.talrevex.extra-consumer[n] with bean
 * "extraBootRocketMqMessageListener" + n. Each runs only when its enable is true.
 */
@Data
@ConfigurationProperties(prefix = TalrevexRocketMqProperties.PREFIX)
public class TalrevexRocketMqProperties {

    public static final String PREFIX = "rocketmq.talrevex";

    /**
     * A default instance keeps getConsumer non-null when nothing is configured.
     */
    private ConsumerProperties consumer = new ConsumerProperties();

    /**
     * An empty list lets the registration loop run zero times instead of failing.
     */
    private List<ConsumerProperties> extraConsumer = new ArrayList<>();
}
