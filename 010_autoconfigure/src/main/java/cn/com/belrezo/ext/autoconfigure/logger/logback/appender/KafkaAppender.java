/*
 * Logback appender that sends each formatted log message to the Kafka topics chosen by configured
 * patterns, passing messages through a bounded queue to one background thread that sends them.
 * append drops perf-test traffic, convertAndQueue builds a RoutingData holding the message and its
 * matching topics, then either drops it on a full queue or blocks until there is room, depending
 * on blockWhenFull. A pattern may carry JSON path conditions; the message is parsed as JSON only
 * if at least one pattern has them. start launches the sender thread and stop interrupts it, after
 * which it drains what is left in the queue.
 */
package cn.com.belrezo.ext.autoconfigure.logger.logback.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.DeferredProcessingAware;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.internal.DefaultTransaction;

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
     * Set in the constructor when any pattern has a non-empty matchJson; each message is then
     * parsed once and the result shared by all patterns.
     */
    private boolean needCheckJson = false;
    private Logger logger = LoggerFactory.getLogger(KafkaAppender.class);
    private BlockingQueue<RoutingData> queue;
    /**
     * This default is replaced in the constructor by the first pattern's value before the queue is
     * built.
     */
    private int queueSize = 5120;
    /**
     * take blocks until data arrives; if interrupted while waiting, routingData stays null,
     * sendEvent returns at once and the loop ends because the interrupt flag is set.
     */
    private Thread flushQueueThread = new Thread(() -> {
        do {
            RoutingData routingData = null;
            try {
                routingData = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            sendEvent(routingData);
        } while (!Thread.currentThread().isInterrupted());

        // 线程被中断后，发送队列中剩余的数据
        Thread.interrupted();
        // Runs after the interrupt flag has been cleared; poll returns null once the queue is
        // empty, which ends the thread, and flush pushes each drained message out before that.
        while (true) {
            RoutingData routingData = queue.poll();
            if (routingData == null) {
                return;
            }
            sendEvent(routingData);
            kafkaTemplate.flush();
        }
    });

    private boolean blockWhenFull = false;

    public KafkaAppender(KafkaTemplate kafkaTemplate,
                         Collection<KafkaAppenderProperties.Pattern> patterns) {
        this.kafkaTemplate = kafkaTemplate;
        // The collection is copied, and the constructor reads element 0, so an empty collection
        // throws IndexOutOfBoundsException.
        this.patterns = new ArrayList<>(patterns);

        for (KafkaAppenderProperties.Pattern p : patterns) {
            if (p.getMatchJson() != null && !p.getMatchJson().isEmpty()) {
                needCheckJson = true;
                break;
            }
        }

        // Queue size must be set before the queue is created, since an ArrayBlockingQueue's
        // capacity is fixed at construction and must be positive.
        this.setQueueSize(this.patterns.get(0).getQueueSize());
        this.queue = new ArrayBlockingQueue<>(this.queueSize);
        this.setBlockWhenFull(this.patterns.get(0).getBlockWhenFull());
    }

    /**
     * Sends the same payload once per topic, asynchronously; when Cat is enabled, a callback
     * records a transaction per send, status "0" on success or the exception on failure.
     */
    protected void sendEvent(RoutingData routingData) {
        if (routingData == null) {
            return;
        }
        for (String topic : routingData.topics) {
            // Captured per topic just before send, so the recorded duration spans from the send
            // call to the callback.
            long start = System.nanoTime();
            ListenableFuture<SendResult> future = kafkaTemplate.send(topic, routingData.data);
            if (CatUtils.isCatEnabled()) {
                future.addCallback(result -> {
                    // 发送日志埋点
                    Transaction transaction = Cat.newTransaction("KafkaLogAppender", "KafkaLogAppender");
                    ((DefaultTransaction) transaction).setDurationStart(start);
                    transaction.setStatus("0");
                    transaction.complete();
                }, ex -> {
                    Transaction transaction = Cat.newTransaction("KafkaLogAppender", "KafkaLogAppender");
                    ((DefaultTransaction) transaction).setDurationStart(start);
                    transaction.setStatus(ex);
                    transaction.complete();
                });
            }
        }
    }

    @Override
    protected void append(E eventObject) {
        if (eventObject instanceof DeferredProcessingAware) {
            ((DeferredProcessingAware) eventObject).prepareForDeferredProcessing();
        }
        // The perf-test check reads the calling thread's context, so such events are never queued
        // or sent.
        if (PerfTestContext.isCurrentInPerfTestMode()) {
            return;
        }

        convertAndQueue(eventObject);
    }

    private void convertAndQueue(E eventObject) {
        RoutingData routingData = convertToData(eventObject);
        if (routingData == null) {
            return;
        }

        // Non-blocking mode: offer fails at once when full and the message is lost with a warning.
        // Blocking mode: put waits, and an interrupt during the wait drops the message and
        // restores the flag.
        if (!this.blockWhenFull) {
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

    private RoutingData convertToData(E eventObject) {
        // Only ILoggingEvent is handled; anything else yields null and is not queued.
        if (!(eventObject instanceof ILoggingEvent)) {
            logger.error("[NOTIFYME]will never be here");
            return null;
        }

        // The message is sent with its parameters substituted.
        String eventData = ((ILoggingEvent) eventObject).getFormattedMessage();
        JSONObject json = null;
        // Text that is not a JSON object leaves json null, so patterns with conditions cannot
        // match while patterns without conditions still do.
        if (needCheckJson) {
            try {
                json = JSON.parseObject(eventData);
            } catch (RuntimeException e) {
                json = null;
            }
        }
        RoutingData routingData = new RoutingData();
        routingData.data = eventData;
        // topics is a set, so two patterns naming the same topic cause a single send.
        for (KafkaAppenderProperties.Pattern pattern : this.patterns) {
            if (matches(pattern, json)) {
                routingData.topics.add(pattern.getTopic());
            }
        }
        if (routingData.topics.isEmpty()) {
            return null;
        }
        return routingData;
    }


    /**
     * Every condition must hold: each key is a JSONPath expression whose value's string form must
     * equal the expected string exactly; a condition {"$.type":"audit"} matches {"type":"audit"}
     * but not {"type":"AUDIT"} or a message without type.
     */
    private boolean matches(KafkaAppenderProperties.Pattern pattern, JSONObject json) {
        if (!needCheckJson) {
            return true;
        }

        if (pattern.getMatchJson() == null || pattern.getMatchJson().isEmpty()) {
            return true;
        }

        if (json == null) {
            return false;
        }

        for (Map.Entry<String, String> entry : pattern.getMatchJson().entrySet()) {
            Object value = JSONPath.eval(json, entry.getKey());
            if (value == null || !StringUtils.equals(value.toString(), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void start() {
        super.start();
        // A Thread can start only once, so a second call to start throws
        // IllegalThreadStateException.
        flushQueueThread.setName("KafkaAppenderFlusher");
        flushQueueThread.start();
    }

    @Override
    public void stop() {
        super.stop();
        // stop does not wait; the sender thread finishes draining the queue on its own.
        flushQueueThread.interrupt();
    }

    /**
     * Holds one message's text and the set of topics it goes to.
     */
    class RoutingData {
        Set<String> topics = new HashSet<>();
        String data;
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
     * After construction this changes only the reported value, not the capacity of the existing
     * queue.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }
}
