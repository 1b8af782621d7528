/*
 * A Logback appender that sends formatted log messages to Kafka topics through a Spring
 * KafkaTemplate, with a bounded queue between the logging thread and the sending. For each event,
 * append builds a RoutingData: the topics whose patterns match, plus the message compressed once.
 * A single background thread, started in start, takes items from the queue and sends each one to
 * all of its topics. stop interrupts that thread, which then drains what is left in the queue and
 * flushes the template. The queue size and the behaviour when the queue is full come only from the
 * first pattern.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.DeferredProcessingAware;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.utils.DeflateUtils;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultTransaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;

public class KafkaAppender<E> extends UnsynchronizedAppenderBase<E> {

    private KafkaTemplate kafkaTemplate;
    private List<KafkaAppenderProperties.Pattern> patterns;
    /**
     * This is true when any pattern has a non-empty matchJson. When it is false, every pattern
     * matches and messages are never parsed as JSON.
     */
    private boolean needCheckJson = false;
    private Logger logger = LoggerFactory.getLogger(KafkaAppender.class);
    private BlockingQueue<RoutingData> queue;
    // 默认队列大小5k
    private int queueSize = 1024 * 5;

    /**
     * take blocks until an item arrives. If the wait is interrupted, routingData stays null,
     * sendEvent ignores it and the loop exits. If the interrupt comes while an item is being sent,
     * that item still goes out before the loop exits.
     */
    private Thread flushQueueThread = new Thread(() -> {
        while (true) {
            RoutingData routingData = null;
            try {
                routingData = queue.take();
            } catch (InterruptedException e) {
                // we've been interrupted, no more offers are coming
                // but we should still output what's already been queued
                Thread.currentThread().interrupt();
            }
            sendEvent(routingData);
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }
        // The interrupt flag is cleared so the producer can still send and flush what is queued.
        Thread.interrupted();
        // poll does not block, so draining stops as soon as the queue is empty.
        while (true) {
            RoutingData routingData = queue.poll();
            if (routingData == null) {
                break;
            }
            sendEvent(routingData);
        }
        this.kafkaTemplate.flush();
    });

    /**
     * 队列满的时候日志丢弃还是阻塞
     */
    private boolean blockWhenFull = false;

    /**
     * The collection must hold at least one pattern, because the first one is read below; an empty
     * collection throws IndexOutOfBoundsException.
     */
    public KafkaAppender(KafkaTemplate kafkaTemplate, Collection<KafkaAppenderProperties.Pattern> patterns) {
        this.kafkaTemplate = kafkaTemplate;
        this.patterns = new ArrayList<>(patterns);

        for (KafkaAppenderProperties.Pattern p : patterns) {
            if (p.getMatchJson() != null && !p.getMatchJson().isEmpty()) {
                needCheckJson = true;
                break;
            }
        }

        // The size must be set before the queue is created, because the queue's capacity is fixed
        // at creation.
        this.setQueueSize(this.patterns.get(0).getQueueSize());
        queue = new ArrayBlockingQueue<>(queueSize);
        this.setBlockWhenFull(this.patterns.get(0).getBlockWhenFull());
    }

    protected void sendEvent(RoutingData routingData) {
        if (routingData == null) {
            return;
        }
        try {
            // Each topic gets its own asynchronous send of the same compressed bytes. start is
            // taken before the send, so a Cat transaction measures the time from the send call to
            // its callback.
            for (String topic : routingData.topics) {
                final long start = System.nanoTime();
                ListenableFuture<SendResult> future = kafkaTemplate.send(topic, routingData.data);
                if (CatUtils.isCatEnabled()) {
                    future.addCallback(result -> {
                        // Success
                        Transaction transaction = Cat.newTransaction("KafkaLogAppender", "KafkaLogAppender");
                        //正确打印起始时间
                        ((DefaultTransaction) transaction).setDurationStart(start);
                        transaction.setStatus("0");
                        transaction.complete();
                    }, ex -> {
                        // Failure
                        Transaction transaction = Cat.newTransaction("KafkaLogAppender", "KafkaLogAppender");
                        //正确打印起始时间
                        ((DefaultTransaction) transaction).setDurationStart(start);
                        transaction.setStatus(ex);
                        transaction.complete();
                    });
                }
            }
        } catch (Throwable e) {
            logger.error("logback kafka发送失败", e);
        }
    }

    @Override
    protected void append(E eventObject) {
        // 日志延迟序列化处理
        if (eventObject instanceof DeferredProcessingAware) {
            ((DeferredProcessingAware) eventObject).prepareForDeferredProcessing();
        }
        // Events are prepared before this check, so even a skipped event has its thread-bound data
        // fixed on the calling thread.
        if (InternalPerfTestContext.isCurrentInPerfTestMode()) {
            // 压测不输出kafka
            return;
        }
        convertAndQueue(eventObject);
    }

    private void convertAndQueue(E eventObject) {
        RoutingData routingData = convertToData(eventObject);
        if (routingData == null) {
            return;
        }
        // offer drops the message at once when the queue is full, and the size logged then equals
        // the capacity. put waits for space instead. If put is interrupted, the interrupt flag is
        // restored and the message is dropped.
        if (!blockWhenFull) {
            // 优先 offer, 而不是 put
            boolean added = queue.offer(routingData);
            if (!added) {
                logger.warn("try to sendMessage to kafka failed, because queue(with size:{}) is full, drop this message", queue.size());
            }
        } else {
            try {
                queue.put(routingData);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Example: pattern A has topic t1 and no matchJson, and pattern B has topic t2 and matchJson
     * {"$.type":"audit"}. The message {"type":"audit"} goes to t1 and t2, and {"type":"trace"}
     * goes only to t1.
     */
    private RoutingData convertToData(E eventObject) {
        if (eventObject instanceof ILoggingEvent) {
            // 只压缩一次，所有匹配的topic共用
            String eventData = ((ILoggingEvent) eventObject).getFormattedMessage();
            JSONObject json = null;
            if (needCheckJson) {
                // A message that is not a valid JSON object leaves json null, so only patterns
                // without matchJson can match it.
                try {
                    json = JSON.parseObject(eventData);
                } catch (RuntimeException e) {
                    json = null;
                }
            }

            RoutingData routingData = new RoutingData();
            for (KafkaAppenderProperties.Pattern pattern : patterns) {
                if (matches(pattern, json)) {
                    routingData.topics.add(pattern.getTopic());
                }
            }
            // When no pattern matches, the message is neither compressed nor queued.
            if (routingData.topics.isEmpty()) {
                return null;
            }

            byte[] compressedData = DeflateUtils.compress(eventData.getBytes(StandardCharsets.UTF_8));
            routingData.data = compressedData;
            return routingData;
        } else {
            // 暂时只支持logback log
            logger.error("[NOTIFYME]will never be here");
            return null;
        }
    }

    private boolean matches(KafkaAppenderProperties.Pattern pattern, JSONObject json) {
        if (!needCheckJson) {
            return true;
        }

        if (pattern.getMatchJson() == null || pattern.getMatchJson().isEmpty()) {
            return true;
        }

        // Every entry must match. A path that is missing fails the match. Values are compared
        // through toString, so the JSON number 1 equals the configured "1".
        for (Map.Entry<String, String> entry : pattern.getMatchJson().entrySet()) {
            Object value = JSONPath.eval(json, entry.getKey());
            if (value == null || !StringUtils.equals(value.toString(), entry.getValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * A Java thread can be started only once, so calling start again after stop throws
     * IllegalThreadStateException.
     */
    @Override
    public void start() {
        super.start();
        flushQueueThread.setName("KafkaAppenderFlusher");
        flushQueueThread.start();
    }

    @Override
    public void stop() {
        // Stopping the base appender first means Logback no longer calls append, so the flusher
        // drains a queue that has stopped growing.
        super.stop();
        flushQueueThread.interrupt();
    }

    public boolean isBlockWhenFull() {
        return blockWhenFull;
    }

    public void setBlockWhenFull(boolean blockWhenFull) {
        this.blockWhenFull = blockWhenFull;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * After construction this changes only the reported value; the capacity of the existing queue
     * stays the same.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    class RoutingData {
        /**
         * A set, so two patterns with the same topic produce only one send.
         */
        Set<String> topics = new HashSet<>();
        byte[] data;
    }
}
