/*
 * Forwards each logback event's formatted message to every Kafka topic whose pattern matches it.
 * append fixes the event's deferred state and drops perf-test events, and convertAndQueue turns
 * the rest into a RoutingData of text plus distinct topics, which the bounded queue hands to one
 * flusher thread. That thread calls sendEvent, which sends once per topic and, when Cat is
 * enabled, records each send's outcome as a transaction. start launches the thread; stop
 * interrupts it so the queue is drained.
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * logback kafka appender，消息先入队，由后台线程异步发送到kafka
 */
public class KafkaAppender<E> extends UnsynchronizedAppenderBase<E> {

    private KafkaTemplate kafkaTemplate;
    /**
     * topic match的patterns
     */
    private List<KafkaAppenderProperties.Pattern> patterns;
    /**
     * 是否需要进行 check
     */
    private boolean needCheckJson=false;

    private Logger logger = LoggerFactory.getLogger(KafkaAppender.class);

    /**
     * Shared by all logging threads, which add to it, and the single flusher thread, which removes
     * from it; the ArrayBlockingQueue does the coordination, since this appender base class adds
     * no locking.
     */
    private BlockingQueue<RoutingData> queue;


    /**
     * A default only: the constructor replaces it with the first pattern's queue size before the
     * queue is built.
     */
    private int queueSize = 5120;

    /**
     * Flush the queue
     */
    private Thread flushQueueThread = new Thread(() -> {
        // If take is interrupted, routingData stays null, sendEvent ignores it, and the restored
        // interrupt flag ends the loop.
        do {
            RoutingData routingData = null;
            try {
                routingData = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sendEvent(routingData);
        } while (!Thread.currentThread().isInterrupted());
        // After stop() interrupts the thread, whatever is still queued is sent and flushed so it
        // is not lost at shutdown. The interrupt flag is cleared first so the producer can still flush.
        Thread.interrupted();
        RoutingData routingData;
        while ((routingData = queue.poll()) != null) {
            sendEvent(routingData);
            // Flushing after each item pushes every record handed to the producer out before the
            // thread ends.
            this.kafkaTemplate.flush();

        }
    });

    /**
     * When false, a full queue makes offer fail and the message is dropped with a warning; when
     * true, put blocks the logging thread until space frees.
     */
    private boolean blockWhenFull = false;


    /**
     * The patterns must not be empty: the first one alone supplies queue capacity and blocking
     * mode, and get(0) throws on an empty list. A capacity below 1 makes the ArrayBlockingQueue
     * constructor throw.
     */
    public KafkaAppender(KafkaTemplate kafkaTemplate, Collection<KafkaAppenderProperties.Pattern> patterns) {
        this.kafkaTemplate = kafkaTemplate;
        this.patterns = new ArrayList(patterns);
        for (KafkaAppenderProperties.Pattern p : patterns) {
            if (p.getMatchJson() != null && p.getMatchJson().isEmpty() == false) {
                needCheckJson = true;
                break;
            }
        }
        setQueueSize(this.patterns.get(0).getQueueSize());
        this.queue = new ArrayBlockingQueue(getQueueSize());
        setBlockWhenFull(this.patterns.get(0).getBlockWhenFull());
    }

    protected void sendEvent(RoutingData routingData) {
        if (routingData == null) {
            return;
        }
        for (String topic : routingData.topics) {
            // Taken per topic, so each Cat transaction's duration runs from just before this send
            // until its callback fires; success records status 0 and failure records the
            // exception.
            long start = System.nanoTime();
            ListenableFuture<SendResult> future = kafkaTemplate.send(topic, routingData.data);
            if (CatUtils.isCatEnabled()) {
                future.addCallback(result -> {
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
        // Done on the logging thread, before the perf-test check, so the event's thread-bound data
        // is fixed before anything crosses to the flusher.
        if (eventObject instanceof DeferredProcessingAware) {
            ((DeferredProcessingAware) eventObject).prepareForDeferredProcessing();
        }
        if (PerfTestContext.isCurrentInPerfTestMode()) {
            return;
        }
        convertAndQueue(eventObject);
    }

    /**
     * convert and queue
     */
    private void convertAndQueue(E eventObject) {
        RoutingData routingData = convertToData(eventObject);
        if (routingData == null) {
            return;
        }
        if (blockWhenFull == false) {
            boolean added = this.queue.offer(routingData);
            if (!added) {
                logger.warn("try to sendMessage to kafka failed, because queue(with size:{}) is full, drop this message", this.queue.size());
            }
        } else {

            try {
                this.queue.put(routingData);
            } catch (InterruptedException e) {
            }
        }
    }

    private RoutingData convertToData(E eventObject) {

        String eventData;
        JSONObject json = null;
        // Only ILoggingEvent is handled; anything else is logged and yields null, so nothing is
        // queued.
        if (eventObject instanceof ILoggingEvent) {
            eventData = ((ILoggingEvent) eventObject).getFormattedMessage();
            if (needCheckJson) {
                // A message that is not a valid JSON object leaves json null, so only patterns
                // without matchJson can match it.
                try {
                    json = JSON.parseObject(eventData);
                } catch (RuntimeException e) {
                    json = null;
                }
            }


        } else {
            logger.error("[NOTIFYME]will never be here");
            return null;
        }
        RoutingData routingData = new RoutingData();
        routingData.data = eventData;
        // Patterns are tested independently and topics go into a set, so if two matching patterns
        // both name topic app-log, the message is still sent there once.
        for (KafkaAppenderProperties.Pattern pattern : patterns) {
            if (matches(pattern, json) == false) {
                continue;
            }
            routingData.topics.add(pattern.getTopic());
        }
        if (routingData.topics.isEmpty()) {
            return null;
        }
        return routingData;
    }

    /**
     * 判断json是否满足pattern中的matchJson条件
     */
    private boolean matches(KafkaAppenderProperties.Pattern pattern, JSONObject json) {
        if (needCheckJson == false) {
            return true;
        }

        if (pattern.getMatchJson() == null || pattern.getMatchJson().isEmpty()) {
            return true;
        }

        for (Map.Entry<String, String> entry : pattern.getMatchJson().entrySet()) {
            // The JSONPath result is turned into text, with null kept as null, and every entry
            // must match: for matchJson $.code to 1 and message {"code":1}, the value 1 becomes
            // "1" and matches.
            if (StringUtils.equals(Objects.toString(JSONPath.eval(json, entry.getKey()), null), entry.getValue()) == false) {
                return false;
            }
        }


        return true;
    }

    @Override
    public void start() {
        super.start();
        // The thread object is created once per appender, and a Thread can be started only once,
        // so this instance cannot be restarted after stop.
        flushQueueThread.setName("KafkaAppenderFlusher");
        flushQueueThread.start();
    }

    @Override
    public void stop() {
        // super.stop runs first so the base class stops passing events to append before the
        // interrupt starts the final drain.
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

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    class RoutingData {
        /**
         * The distinct topics the message goes to; data is the formatted message, sent unchanged
         * to each.
         */
        Set<String> topics = new HashSet<>();
        String data;
    }

}
