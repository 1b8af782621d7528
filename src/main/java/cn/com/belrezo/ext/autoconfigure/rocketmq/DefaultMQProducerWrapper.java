package cn.com.belrezo.ext.autoconfigure.rocketmq;

import org.apache.rocketmq.client.producer.DefaultMQProducer;

/**
 * The producer that RocketMqAutoConfiguration creates as bean "rocketMqProducer"; its sends are the
 * ones the CAT, Sleuth, perf-test and service-group aspects see.
 */
public class DefaultMQProducerWrapper extends DefaultMQProducer {
}
