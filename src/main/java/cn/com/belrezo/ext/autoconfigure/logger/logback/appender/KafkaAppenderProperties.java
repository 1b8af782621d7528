/*
 * Binds the rules that route named loggers to Kafka topics. Each Pattern carries a logger name, a
 * topic, optional JSON field matches, and the size and blocking behavior of the send queue. Values
 * are written only through setKafka and read through getPatterns, so the configuration key is
 * kafka while the Java-side name is patterns.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback.appender;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 把指定logger的日志发往kafka：talrevex.logback.appender.kafka[*].logger-name / topic / match-json / ...
 */
@ConfigurationProperties(prefix = "talrevex.logback.appender")
public class KafkaAppenderProperties {

    /**
     * Stays null when no kafka entries are configured, so getPatterns can return null rather than
     * an empty array.
     */
    private Pattern[] patterns;

    public Pattern[] getPatterns() {
        return patterns;
    }

    /**
     * 绑定 talrevex.logback.appender.kafka[*]
     */
    public void setKafka(Pattern[] kafka) {
        // Stores the given array as is. Entries bound as kafka[0], kafka[1] keep their index
        // order.
        this.patterns = kafka;
    }

    /**
     * One routing rule. The field defaults apply to anything the configuration leaves out, so an
     * entry without queue settings gets a queue of 5120 and drops on overflow.
     */
    public static class Pattern {

        /**
         * 要发往kafka的logger名
         */
        private String loggerName;

        /**
         * 目标topic
         */
        private String topic;

        /**
         * 日志内容(json)中需要匹配的值：key为JSONPath，value为期望的值；为空时全部发送
         */
        private Map<String, String> matchJson;

        /**
         * 待发送队列的大小，默认5120
         */
        private int queueSize = 1024 * 5;

        /**
         * 队列满时是否阻塞写日志的线程，默认false(丢弃)
         */
        private boolean blockWhenFull = false;

        public String getLoggerName() {
            return loggerName;
        }

        public void setLoggerName(String loggerName) {
            this.loggerName = loggerName;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        /**
         * Returns the bound map itself, or null when no match-json is configured.
         */
        public Map<String, String> getMatchJson() {
            return matchJson;
        }

        public void setMatchJson(Map<String, String> matchJson) {
            this.matchJson = matchJson;
        }

        public int getQueueSize() {
            return queueSize;
        }

        /**
         * No range check is made here, so zero or a negative size is stored as given.
         */
        public void setQueueSize(int queueSize) {
            this.queueSize = queueSize;
        }

        public boolean getBlockWhenFull() {
            return blockWhenFull;
        }

        /**
         * The default is false, so an entry that omits this key never blocks the caller.
         */
        public void setBlockWhenFull(boolean blockWhenFull) {
            this.blockWhenFull = blockWhenFull;
        }
    }
}
