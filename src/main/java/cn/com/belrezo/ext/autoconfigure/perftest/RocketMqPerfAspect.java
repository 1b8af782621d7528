/*
 * Propagates the perf-test marker across RocketMQ. Around producer sends, it copies the current
 * thread's perf flag, scene id and cluster flag into message user properties. Around listener
 * consume calls, it reads them back and marks the consuming thread for the duration of the call. A
 * single perf message is acknowledged without processing when no PerfTestFootMarker bean exists,
 * and perf messages are dropped from multi-message batches.
 */
package cn.com.belrezo.ext.autoconfigure.perftest;

import cn.com.talrevex.boot.perftest.InternalPerfTestContext;
import cn.com.talrevex.boot.perftest.PerfTestContext;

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

@Aspect
public class RocketMqPerfAspect {
    /**
     * This bean is optional; when it is absent, the consumer advice acknowledges single perf
     * messages instead of processing them.
     */
    @Autowired(required = false)
    private PerfTestFootMarker perfTestFootMarker;

    private static final String PERF_TEST_PROPERTY = "perfTest";
    private static final Logger logger = LoggerFactory.getLogger(RocketMqPerfAspect.class);

    @Around("execution(* org.apache.rocketmq.client.producer.DefaultMQProducer+.*(..))")
    public Object rocketMqProducerJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // Matches only send methods whose first parameter type is exactly Message, and only when
        // the thread is in perf mode; every other call proceeds untouched. The message is changed
        // in place and the same argument array is passed on.
        if (signature.getMethod().getName().startsWith("send")
                && signature.getParameterTypes().length >= 1
                && signature.getParameterTypes()[0].equals(Message.class) && InternalPerfTestContext.isCurrentInPerfTestMode()) {
            PerfTestContext.debugInfo("rocketMQProducer");
            Object[] args = joinPoint.getArgs();
            org.apache.rocketmq.common.message.Message m = (org.apache.rocketmq.common.message.Message) args[0];
            if (m != null) {
                m.putUserProperty(PERF_TEST_PROPERTY, "true");
                String sceneId = InternalPerfTestContext.getCurrentSceneId();
                boolean isTestCluster = InternalPerfTestContext.isTestCluster();
                if (StringUtils.isNotBlank(sceneId)) {
                    m.putUserProperty("_talrevexPerfSceneId", sceneId);
                    m.putUserProperty("_talrevexPerfTestCluster", String.valueOf(isTestCluster));
                }
            }
            return joinPoint.proceed(args);
        }
        return joinPoint.proceed();
    }

    @Around("execution(* org.apache.rocketmq.client.consumer.listener.MessageListener+.*(..))")
    public Object rocketMqConsumerJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        // Intercepts consumeMessage calls whose first parameter is a List of messages. Null or
        // empty lists and single non-perf messages reach the final proceed unchanged.
        if (signature.getMethod().getName().startsWith("consumeMessage")
                && signature.getParameterTypes().length >= 1
                && signature.getParameterTypes()[0].equals(List.class)) {
            Object[] args = joinPoint.getArgs();
            List<MessageExt> list = (List) args[0];
            if (list != null && list.size() == 1) {
                MessageExt m = list.get(0);
                if ("true".equals(m.getUserProperty(PERF_TEST_PROPERTY))) {
                    // Without a marker bean, the perf message is acknowledged with the success
                    // status matching the listener type, so the broker treats it as consumed and
                    // the listener never sees it. For other listener types, the error is logged
                    // and the message is then processed as perf below.
                    if (perfTestFootMarker == null) {
                        //没有压测标记器时直接确认消费，丢弃压测消息
                        MessageListener listener = (MessageListener) joinPoint.getTarget();
                        if (listener instanceof MessageListenerConcurrently) {
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        } else if (listener instanceof MessageListenerOrderly) {
                            return ConsumeOrderlyStatus.SUCCESS;
                        } else {
                            logger.error("[NOTIFYME]尚未支持的rocketmq messageListener");
                        }
                    }

                    String perfTestSceneId = m.getUserProperty("_talrevexPerfSceneId");
                    boolean isTestCluster = Boolean.valueOf(m.getUserProperty("_talrevexPerfTestCluster"));
                    // The thread mark is cleared in finally, so a consumer thread reused for
                    // normal messages is not left in perf mode even if the listener throws.
                    InternalPerfTestContext.markAsPerfTest(perfTestSceneId, isTestCluster);
                    if (perfTestFootMarker != null) {
                        perfTestFootMarker.markApp();
                    }
                    PerfTestContext.debugInfo("rocketMQConsumer");
                    try {
                        return joinPoint.proceed();
                    } finally {
                        InternalPerfTestContext.markAsNormal();
                    }
                }
            } else if (list != null && list.size() > 1) {
                // Example: a batch of three with one perf message reaches the listener as the two
                // normal ones. A batch with no perf messages is passed on as is, and a batch of
                // only perf messages arrives as an empty list.
                List<MessageExt> newList = new ArrayList<>();
                for (MessageExt m : list) {
                    if (!"true".equals(m.getUserProperty(PERF_TEST_PROPERTY))) {
                        newList.add(m);
                    }
                }
                if (newList.size() != list.size()) {
                    logger.warn("检测到rocketmq消费者中一次消费了多条消息且消息中有压测消息，将丢弃其中的压测消息（如需支持压测请设置DefaultMQPushConsumer.setConsumeMessageBatchMaxSize 为1）");
                    args[0] = newList;
                    return joinPoint.proceed(args);
                }
            }
        }
        return joinPoint.proceed();
    }
}
