/*
 * Runs LoggerAutoConfiguration against the JVM-wide logback context. The first test starts an
 * embedded Kafka broker with two topics and configures two Kafka appender entries for the same
 * logger, one filtered by a JSON path. It logs three messages, then reads them back from both
 * topics, inflating each compressed record value. The second test attaches a FileAppender before
 * the context starts and expects the configuration to put it behind an AsyncAppender and add a
 * LoggerSizeFilter. Both tests change loggers of the shared context, so each detaches and stops
 * its appenders in finally.
 */
package cn.com.belrezo.ext.autoconfigure.logger;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.Appender;

import cn.com.belrezo.ext.autoconfigure.logger.filter.LoggerSizeFilter;
import cn.com.belrezo.ext.autoconfigure.logger.logback.appender.KafkaAppender;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

class LoggerAutoConfigurationTest {

    /**
     * Decompresses a record value into UTF-8 text with a default zlib Inflater. Each inflate call
     * fills at most 256 bytes of the buffer and returns how many it wrote, so the loop appends
     * chunks until the stream reports finished.
     */
    private static String inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        // end releases the Inflater's native memory, which is not freed at once otherwise.
        inflater.end();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void configuredLoggerSendsItsEventsToTheMatchingTopics() throws Exception {
        // One broker, with both topics created up front; afterPropertiesSet starts it.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, true, "orders-log", "all-log");
        broker.afterPropertiesSet();
        Logger logger = (Logger) LoggerFactory.getLogger("kafka-appender-test");
        // Properties below: values are sent as raw bytes, entry 0 sends only events whose $.type
        // is order to orders-log, and entry 1 has no match, so every event of the logger goes to
        // all-log.
        try {
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(LoggerAutoConfiguration.class, KafkaAutoConfiguration.class))
                    .withPropertyValues("spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
                            "spring.kafka.producer.value-serializer=org.apache.kafka.common.serialization.ByteArraySerializer",
                            "talrevex.logback.appender.kafka[0].logger-name=kafka-appender-test",
                            "talrevex.logback.appender.kafka[0].topic=orders-log",
                            "talrevex.logback.appender.kafka[0].match-json.[$.type]=order",
                            "talrevex.logback.appender.kafka[1].logger-name=kafka-appender-test",
                            "talrevex.logback.appender.kafka[1].topic=all-log")
                    .run(context -> {
                        // The first appender on the logger is expected to be the Kafka appender
                        // added by the configuration.
                        assertThat(logger.iteratorForAppenders().next()).isInstanceOf(KafkaAppender.class);
                        // Three events make four records: the order event matches both entries,
                        // while the refund event and the non-JSON plain text, formatted to "plain
                        // text", only go to all-log.
                        logger.info("{\"type\":\"order\",\"id\":1}");
                        logger.info("{\"type\":\"refund\",\"id\":2}");
                        logger.info("plain {}", "text");

                        Map<String, Object> props = KafkaTestUtils.consumerProps("test", "true", broker);
                        // earliest lets the new consumer group read records sent before it
                        // subscribed.
                        props.put("auto.offset.reset", "earliest");
                        try (Consumer<String, byte[]> consumer = new DefaultKafkaConsumerFactory<>(props,
                                new StringDeserializer(), new ByteArrayDeserializer()).createConsumer()) {
                            broker.consumeFromAllEmbeddedTopics(consumer);
                            List<String> received = new ArrayList<>();
                            // Poll until all four records arrive or 30 seconds pass; the deadline
                            // turns a missing record into a failed assertion instead of a hang.
                            long end = System.currentTimeMillis() + 30_000;
                            while (received.size() < 4 && System.currentTimeMillis() < end) {
                                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
                                    // Topic and body are joined into one string so the assertion
                                    // checks where each message landed.
                                    received.add(record.topic() + " " + inflate(record.value()));
                                }
                            }
                            // Order is not asserted, since records on two topics have no order
                            // relative to each other.
                            assertThat(received).containsExactlyInAnyOrderElementsOf(Arrays.asList(
                                    "orders-log {\"type\":\"order\",\"id\":1}",
                                    "all-log {\"type\":\"order\",\"id\":1}",
                                    "all-log {\"type\":\"refund\",\"id\":2}",
                                    "all-log plain text"));
                        }
                    });
        } finally {
            // Each appender is stopped before being detached, so the shared logger stops sending
            // to the broker before it is destroyed below.
            for (java.util.Iterator<Appender<ch.qos.logback.classic.spi.ILoggingEvent>> it = logger.iteratorForAppenders(); it.hasNext(); ) {
                Appender<ch.qos.logback.classic.spi.ILoggingEvent> appender = it.next();
                appender.stop();
            }
            logger.detachAndStopAllAppenders();
            broker.destroy();
        }
    }

    @Test
    void fileAppendersAreSwitchedToAsyncAndGetTheSizeFilter() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        Logger logger = loggerContext.getLogger("async-switch-test");
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // %L prints the caller's line number, which needs caller data; the async wrapper is later
        // expected to include it.
        encoder.setPattern("%m %L%n");
        encoder.start();
        FileAppender<ILoggingEvent> file = new FileAppender<>();
        file.setContext(loggerContext);
        file.setName("asyncSwitchFile");
        file.setFile("target/logs/async-switch-test.log");
        file.setEncoder(encoder);
        file.start();
        // Attached before the context starts, so the configuration finds it among the logger's
        // appenders.
        logger.addAppender(file);
        try {
            new ApplicationContextRunner()
                    .withConfiguration(AutoConfigurations.of(LoggerAutoConfiguration.class, KafkaAutoConfiguration.class))
                    .run(context -> {
                        // The file appender is no longer attached to the logger directly.
                        assertThat(logger.getAppender("asyncSwitchFile")).isNull();
                        // Its replacement is named BelreZoAutoAsync_ followed by the file
                        // appender's name.
                        AsyncAppender async = (AsyncAppender) logger.getAppender("BelreZoAutoAsync_asyncSwitchFile");
                        // The async wrapper holds the same FileAppender instance, not a copy.
                        assertThat(async.getAppender("asyncSwitchFile")).isSameAs(file);
                        assertThat(async.isIncludeCallerData()).isTrue();
                        // The size filter is added to the file appender itself, not to the async
                        // wrapper.
                        assertThat(file.getCopyOfAttachedFiltersList()).hasAtLeastOneElementOfType(LoggerSizeFilter.class);
                    });
        } finally {
            logger.detachAndStopAllAppenders();
        }
    }
}
