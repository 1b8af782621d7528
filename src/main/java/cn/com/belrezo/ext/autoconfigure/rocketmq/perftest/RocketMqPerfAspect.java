/*
 * Around advice that carries a perf-test flag through RocketMQ. Around producer send calls made
 * while the thread is in perf-test mode, it stamps the outgoing Message with a perfTest property,
 * a scene id and a cluster flag. Around listener consumeMessage calls, it reads those properties
 * back and puts the thread into perf-test mode for the length of the listener call, then resets
 * it. Batches of more than one message have their perf-test messages stripped out. When no
 * PerfTestFootMarker bean exists, a single perf-test message for a concurrent or orderly listener
 * is reported as consumed and the listener is not run.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.belrezo.ext.autoconfigure.perftest.PerfTestFootMarker;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;

/**
 * RocketMQ压测的切面实现
 * 1. 生产者生产消息的时候，将ttl中保存的压测标识写入到message中
 * 2. 消费者在接收到消息的时候，先从message中判断是不是压测消息，是压测消息则放入ttl中
 */
@Aspect
@Order(1)
public class RocketMqPerfAspect {

    /**
     * 设置成非必须依赖
     */
    @Autowired(required = false)
    private PerfTestFootMarker perfTestFootMarker;

    /**
     * User property key whose value "true" marks a perf-test message; both advice methods compare
     * against that exact string.
     */
    private static final String PERF_TEST_PROPERTY = "perfTest";

    private static final Logger logger = LoggerFactory.getLogger(RocketMqPerfAspect.class);

    /**
     * Matches every method of DefaultMQProducer and its subclasses, so the checks below narrow it
     * down to send calls.
     */
    @Around("execution(* org.apache.rocketmq.client.producer.DefaultMQProducer+.*(..))")
    public Object rocketMqProducerJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();

        // 仅处理send方法，并且要求第一个参数是Message
        if (signature.getMethod().getName().startsWith("send")
                && signature.getParameterTypes().length >= 1
                && signature.getParameterTypes()[0].equals(Message.class) // TransactionMQProducer的sendMessageInTransaction的参数为(Message msg, Object arg)
                && InternalPerfTestContext.isCurrentInPerfTestMode()) {

            PerfTestContext.debugInfo("rocketMQProducer");

            // The Message is changed in place and the same args array is passed on, so the send
            // sees the added properties.
            Object[] args = joinPoint.getArgs();
            Message m = (Message) args[0]; // 实际参数

            if (m != null) {
                m.putUserProperty(PERF_TEST_PROPERTY, "true");

                String sceneId = InternalPerfTestContext.getCurrentSceneId();
                boolean isTestCluster = InternalPerfTestContext.isTestCluster();

                // Scene id and cluster flag are written together, and only when the scene id is
                // non-blank; the consumer then reads a missing scene id as null and a missing
                // cluster flag as false.
                if (StringUtils.isNotBlank(sceneId)) {
                    m.putUserProperty("_talrevexPerfSceneId", sceneId);
                    m.putUserProperty("_talrevexPerfTestCluster", String.valueOf(isTestCluster));
                }
            }
            return joinPoint.proceed(args);
        }
        // Calls other than send, and sends outside perf-test mode, proceed with their original
        // arguments.
        return joinPoint.proceed();
    }

    /**
     * Matches every method of any MessageListener implementation; only consumeMessage methods
     * whose first parameter is a List are handled.
     */
    @Around("execution(* org.apache.rocketmq.client.consumer.listener.MessageListener+.*(..))")
    public Object rocketMqConsumerJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {

        MethodSignature signature = (MethodSignature) joinPoint.getSignature();

        /**
         * ConsumeConcurrentlyStatus consumeMessage(final List<MessageExt> msgs, final ConsumeConcurrentlyContext context);
         * ConsumeOrderlyStatus consumeMessage(final List<MessageExt> msgs, final ConsumeOrderlyContext context);
         */
        if (signature.getMethod().getName().startsWith("consumeMessage")
                && signature.getParameterTypes().length >= 1
                && signature.getParameterTypes()[0].equals(List.class)) {

            Object[] args = joinPoint.getArgs();
            List<MessageExt> list = (List<MessageExt>) args[0];
            // A single-message delivery is the only case that switches the thread into perf-test
            // mode, because the mode covers the whole listener call.
            if (list != null && list.size() == 1) {
                MessageExt m = list.get(0);
                if ("true".equals(m.getUserProperty(PERF_TEST_PROPERTY))) {
                    // 未注入压测标记器时，直接按消费成功返回，丢弃压测消息
                    if (perfTestFootMarker == null) {
                        MessageListener listener = (MessageListener) joinPoint.getTarget();
                        if (listener instanceof MessageListenerConcurrently) {
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        } else if (listener instanceof MessageListenerOrderly) {
                            return ConsumeOrderlyStatus.SUCCESS;
                        } else {
                            logger.error("[NOTIFYME]尚未支持的rocketmq messageListener");
                        }
                    }

                    // 消费消息

                    String perfTestSceneId = m.getUserProperty("_talrevexPerfSceneId");
                    // Boolean.valueOf gives false when the property is absent or is anything other
                    // than "true" (case ignored).
                    boolean isTestCluster = Boolean.valueOf(m.getUserProperty("_talrevexPerfTestCluster"));
                    // The mode is set on the thread before the listener runs and is cleared in the
                    // finally block, so an exception does not leave the thread marked as perf
                    // test.
                    InternalPerfTestContext.markAsPerfTest(perfTestSceneId, isTestCluster);
                    perfTestFootMarker.markApp();
                    PerfTestContext.debugInfo("rocketMQConsumer");
                    try {
                        return joinPoint.proceed();
                    } finally {
                        InternalPerfTestContext.markAsNormal();
                    }
                }
            } else if (list != null && list.size() > 1) {
                List<MessageExt> newList = new ArrayList<MessageExt>();
                for (MessageExt m : list) {
                    if (!"true".equals(m.getUserProperty(PERF_TEST_PROPERTY))) {
                        newList.add(m); // 过滤为非压测消息
                    }
                }
                // A batch with no perf-test messages keeps its original list; if every message is
                // perf-test, the listener receives an empty list.
                if (newList.size() != list.size()) {
                    // 如果过滤了消息，则修改arg中的列表，并继续执行
                    logger.warn("检测到rocketmq消费者中一次消费了多条消息且消息中有压测消息，将丢弃其中的压测消息（如需支持压测请设置DefaultMQPushConsumer.setConsumeMessageBatchMaxSize 为1）");
                    args[0] = newList;
                    return joinPoint.proceed(args);
                }
            }
        }

        // Reached for methods other than consumeMessage, for null or empty lists, for single
        // normal messages, and for batches where nothing was filtered.
        return joinPoint.proceed();
    }

}
