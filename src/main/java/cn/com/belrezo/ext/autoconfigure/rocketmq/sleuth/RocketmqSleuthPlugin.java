/*
 * Adds Brave tracing to RocketMQ traffic through AspectJ around-advice. Producer send and request
 * calls get a PRODUCER span whose trace context is written into the message's user properties, but
 * only when a span is already active. Consumer callbacks read that context back and open a consume
 * span. Batch MessageListener callbacks use the first message, while Spring listener onMessage
 * calls take the next message from the hook's thread-local queue, so that hook must have run on
 * the same thread first. Each span is finished even when the call fails.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth;

import brave.Span;
import brave.Tags;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class RocketmqSleuthPlugin {

    @Resource
    private Tracer tracer;
    @Resource
    private Tracing tracing;
    @Resource
    private RocketmqSleuthConsumeMessageHook rocketmqSleuthConsumeMessageHook;
    private TraceContext.Injector<Message> injector;
    private TraceContext.Extractor<Message> extractor;

    @PostConstruct
    public void init() {
        // Writes each propagation header as a message user property, so the trace context travels
        // with the message to its consumers.
        injector = tracing.propagation().injector((message, k, v) -> message.putUserProperty(k, v));
        // Reads the same keys back from the user properties on the consuming side.
        extractor = tracing.propagation().extractor(Message::getUserProperty);
    }

    @Around(value = "execution(* org.apache.rocketmq.client.producer.MQProducer.send*(org.apache.rocketmq.common.message.Message,..))" +
            " && args(message,..)", argNames = "point,message")
    public Object send(ProceedingJoinPoint point, Message message) throws Throwable {
        return rocketMqSendJoinPoint(point, message, "send");
    }

    @Around(value = "execution(* org.apache.rocketmq.client.producer.MQProducer.request(org.apache.rocketmq.common.message.Message,..))" +
            " && args(message,..)", argNames = "point,message")
    public Object sendMessages(ProceedingJoinPoint point, Message message) throws Throwable {
        return rocketMqSendJoinPoint(point, message, "request");
    }

    public Object rocketMqSendJoinPoint(ProceedingJoinPoint point, Message message, String type) throws Throwable {
        Span curSpan = tracer.currentSpan();
        // Without an active span the message carries no trace headers, so its consumers start a
        // fresh trace.
        if (curSpan == null || curSpan.isNoop()) {
            //当前没有Span时，发送消息不做追踪
            return point.proceed();
        }
        // nextSpan is a child of curSpan because that span is in scope, so the send joins the
        // caller's trace.
        Span span = tracer.nextSpan().name("rocketmq-send").kind(Span.Kind.PRODUCER).remoteServiceName("rocketmq").start();
        try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
            // Injection happens before proceed so the headers are already on the message when the
            // client sends it.
            injector.inject(span.context(), message);
            span.tag("lc", "rocketmqProducer");
            span.tag("rocketmq.topic", message.getTopic());
            span.tag("rocketmq.tags", StringUtils.defaultString(message.getTags()));

            span.tag("rocketmq.type", type);
            span.tag("producer.thread", Thread.currentThread().getName());

            return point.proceed();
        } catch (Exception error) {
            Tags.ERROR.tag(error, span);
            throw error;
        } finally {
            span.finish();
        }
    }

    @Around("execution(* org.apache.rocketmq.spring.core.RocketMQListener.onMessage(..))")
    public Object rocketMqListener(ProceedingJoinPoint point) throws Throwable {
        return rocketMqListenerJoinPoint(point, "rocketMQListener");
    }

    @Around("execution(* org.apache.rocketmq.spring.core.RocketMQReplyListener.onMessage(..))")
    public Object rocketMqReplyListener(ProceedingJoinPoint point) throws Throwable {
        return rocketMqListenerJoinPoint(point, "rocketMQReplyListener");
    }

    /**
     * Pairs each onMessage call on this thread with the next message of the batch the hook queued.
     * For a batch of 3, calls one to three poll messages one to three, and a fourth call finds the
     * queue empty and runs untraced. A null context means no batch was stored for this thread.
     */
    public Object rocketMqListenerJoinPoint(ProceedingJoinPoint point, String listenerName) throws Throwable {
        RocketmqSleuthContext context = rocketmqSleuthConsumeMessageHook.getRocketmqSleuthContext();
        if (Objects.isNull(context)) {
            return point.proceed();
        }
        MessageExt message = context.poll();
        if (Objects.isNull(message)) {
            return point.proceed();
        }

        Object target = point.getTarget();
        // If the message carries no trace headers, nextSpan starts a new trace, so the consume
        // span is then a root span.
        TraceContextOrSamplingFlags extracted = extractor.extract(message);
        Span span = tracer.nextSpan(extracted).name("rocketmq-consume").kind(Span.Kind.SERVER).remoteServiceName("rocketmq").start();
        try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
            span.tag("lc", listenerName);
            span.tag("rocketmq.topic", message.getTopic());
            span.tag("rocketmq.tags", StringUtils.defaultString(message.getTags()));

            span.tag("rocketmq.type", "consume");
            span.tag("consumer.class", target.getClass().getSimpleName());
            span.tag("consumer.thread", Thread.currentThread().getName());
            return point.proceed();
        } catch (Exception error) {
            Tags.ERROR.tag(error, span);
            throw error;
        } finally {
            span.finish();
        }
    }

    /**
     * @see org.apache.rocketmq.client.consumer.listener.MessageListener
     */
    @Around(value = "execution(* org.apache.rocketmq.client.consumer.listener.MessageListener*.consumeMessage" +
            "(java.util.List<org.apache.rocketmq.common.message.MessageExt>,..)) && args(msgs,..)", argNames = "joinPoint,msgs")
    public Object rocketMqConsumeJoinPoint(ProceedingJoinPoint joinPoint, List<MessageExt> msgs) throws Throwable {
        // An empty batch is passed through with no span.
        if (msgs.isEmpty()) {
            return joinPoint.proceed();
        }
        // One span covers the whole batch and joins only the first message's trace. For a batch
        // whose messages came from traces A and B with A first, all of it is recorded under A.
        MessageExt msg = msgs.get(0);
        TraceContextOrSamplingFlags extracted = extractor.extract(msg);
        Span span = tracer.nextSpan(extracted).name("rocketmq-consume").kind(Span.Kind.SERVER).remoteServiceName("rocketmq").start();
        try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
            span.tag("lc", "rocketmqConsumer");
            span.tag("rocketmq.topic", msg.getTopic());
            span.tag("rocketmq.tags", StringUtils.defaultString(msg.getTags()));
            span.tag("rocketmq.type", "consume");
            span.tag("consumer.thread", Thread.currentThread().getName());

            return joinPoint.proceed();
        } catch (Exception error) {
            Tags.ERROR.tag(error, span);
            throw error;
        } finally {
            span.finish();
        }
    }
}
