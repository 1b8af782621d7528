/*
 * Wraps RocketMQ producer calls and consumer listener callbacks in CAT transactions, so each call
 * is timed and its success or failure is recorded. The three producer advices and the two Spring
 * listener advices hand the intercepted call to CatUtils.executeInCatTransaction, with a fixed
 * type and a name built from the topic or the group. The raw consumeMessage advice works
 * differently: it opens one transaction per distinct topic in the batch, marks all of them
 * together after the call, and completes them in a finally block. The aspect keeps no state
 * between calls.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.cat;

import cn.com.belrezo.ext.autoconfigure.core.utils.CatUtils;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 使用CAT，对RocketMq的生产和消费进行埋点。<br/>
 * 1. 生产者发送消息的切面。<br/>
 * 2. 消费者监听消息的切面。<br/>
 */
@Aspect
public class RocketmqCatAspect {

    /**
     * Matches each MQProducer method whose name starts with send and whose first argument is a
     * single Message. That Message is bound as msg so the transaction name can carry its topic;
     * for example, topic "order" is recorded as "send.order".
     */
    @Around(value = "execution(* org.apache.rocketmq.client.producer.MQProducer.send*(org.apache.rocketmq.common.message.Message,..)) && args(msg,..)", argNames = "point,msg")
    public Object send(ProceedingJoinPoint point, Message msg) throws Throwable {
        //type = RocketMqProducer
        //name = send.{接使用的topic}
        return CatUtils.executeInCatTransaction(point::proceed, "RocketMqProducer", "send." + msg.getTopic());
    }

    /**
     * Works like the send advice but for request; a Message on topic "order" is recorded as
     * "request.order".
     */
    @Around(value = "execution(* org.apache.rocketmq.client.producer.MQProducer.request(org.apache.rocketmq.common.message.Message,..)) && args(msg,..)", argNames = "point,msg")
    public Object sendMessages(ProceedingJoinPoint point, Message msg) throws Throwable {
        //type = RocketMqProducer
        //name = request.{接使用的topic}
        return CatUtils.executeInCatTransaction(point::proceed, "RocketMqProducer", "request." + msg.getTopic());
    }

    /**
     * Matches the send overload whose first argument is a Collection of messages. A batch is not
     * reduced to one topic here, so every batch shares the single name batchSendMessages.
     */
    @Around(value = "execution(* org.apache.rocketmq.client.producer.MQProducer.send(java.util.Collection<org.apache.rocketmq.common.message.Message>,..)) && args(msgs,..)", argNames = "point,msgs")
    public Object sendMessages(ProceedingJoinPoint point, Collection<Message> msgs) throws Throwable {
        //type = RocketMqProducer
        //name = batchSendMessages
        return CatUtils.executeInCatTransaction(point::proceed, "RocketMqProducer", "batchSendMessages");
    }

    @Around("execution(* org.apache.rocketmq.spring.core.RocketMQListener.onMessage(..))")
    public Object rocketMqListener(ProceedingJoinPoint point) throws Throwable {
        // Topic and group are read from the @RocketMQMessageListener annotation on the listener
        // bean's class. If the class has no such annotation, listener is null and both Optionals
        // fall back to placeholders. The name then becomes "unknown-group.unknown-topic" instead
        // of the call failing.
        RocketMQMessageListener listener = AnnotationUtils.findAnnotation(point.getTarget().getClass(), RocketMQMessageListener.class);
        String topic = Optional.ofNullable(listener).map(RocketMQMessageListener::topic).orElse("unknown-topic");
        String group = Optional.ofNullable(listener).map(RocketMQMessageListener::consumerGroup).orElse("unknown-group");
        //type = RocketMqListener
        //name = {consumer的group}.{topic}
        return CatUtils.executeInCatTransaction(point::proceed, "RocketMqListener", group + "." + topic);
    }

    /**
     * Mirrors rocketMqListener for reply listeners and differs only in the transaction type, so a
     * listener with group "g1" on topic "t1" is still named "g1.t1".
     */
    @Around("execution(* org.apache.rocketmq.spring.core.RocketMQReplyListener.onMessage(..))")
    public Object rocketMqReplyListener(ProceedingJoinPoint point) throws Throwable {
        RocketMQMessageListener listener = AnnotationUtils.findAnnotation(point.getTarget().getClass(), RocketMQMessageListener.class);
        String topic = Optional.ofNullable(listener).map(RocketMQMessageListener::topic).orElse("unknown-topic");
        String group = Optional.ofNullable(listener).map(RocketMQMessageListener::consumerGroup).orElse("unknown-group");
        //type = RocketMQReplyListener
        //name = {consumer的group}.{topic}
        return CatUtils.executeInCatTransaction(point::proceed, "RocketMQReplyListener", group + "." + topic);
    }

    /**
     * Named pointcut for the orderly listener's consumeMessage(List, ...); the advice below
     * combines it with the concurrent one.
     */
    @Pointcut("execution(* org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly.consumeMessage(java.util.List,..))")
    public void messageListenerOrderly() {

    }

    @Pointcut("execution(* org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently.consumeMessage(java.util.List,..))")
    public void messageListenerConcurrently() {

    }

    /**
     * Applies to both listener styles and binds msgs from the first argument. It manages
     * Transaction objects directly, because one batch can hold messages from several topics.
     */
    @Around(value = "(messageListenerOrderly() || messageListenerConcurrently()) && args(msgs,..)", argNames = "point,msgs")
    public Object consumeMessage(ProceedingJoinPoint point, List<MessageExt> msgs) throws Throwable {
        // Keyed by topic, so a batch with three messages on "a" and one on "b" opens exactly two
        // transactions, "consume.a" and "consume.b". An empty batch opens none and still proceeds.
        Map<String, Transaction> transactions = Maps.newHashMap();
        for (MessageExt message : msgs) {
            if (transactions.containsKey(message.getTopic()))
                continue;
            //type = MessageQueue
            //name = consume.{接使用的topic}
            transactions.put(message.getTopic(), Cat.newTransaction("MessageQueue", "consume." + message.getTopic()));
        }
        try {
            Object result = point.proceed();
            for (Map.Entry<String, Transaction> entry : transactions.entrySet()) {
                // Status "0" marks success, and it is set on every topic's transaction only when
                // the listener returns normally.
                entry.getValue().setStatus("0");
            }
            return result;
        } catch (Throwable e) {
            // The error is logged once and every topic's transaction is marked with it. The
            // original throwable is then rethrown, so the consumer sees the failure unchanged.
            Cat.logError(e);
            for (Map.Entry<String, Transaction> entry : transactions.entrySet()) {
                entry.getValue().setStatus(e);
            }
            throw e;
        } finally {
            // Completing in finally closes every opened transaction, whether the listener returned
            // or threw.
            for (Map.Entry<String, Transaction> entry : transactions.entrySet()) {
                entry.getValue().complete();
            }
        }
    }
}
