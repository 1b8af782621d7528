/*
 * Wraps RocketMQ producer sends and listener consumeMessage calls in Brave tracing spans using
 * AspectJ around advice. On send, a producer span is started as a child of the current span, its
 * context is written into the message's user properties, and the span is tagged. On consume, the
 * trace context is read back from the message, but only when exactly one message is delivered.
 * Both advices share the injector and extractor that init builds from the injected Tracing. Each
 * span stays in scope while the intercepted call runs, records exceptions through errorParser, and
 * is finished in a finally block.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq.sleuth;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import cn.com.talrevex.boot.grouping.ServiceGroupUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class SleuthRocketMqPlugin {

    @Autowired
    private Tracer tracer;
    @Autowired
    private ErrorParser errorParser;
    @Autowired
    private Tracing tracing;

    /**
     * These stay null until init runs after injection, so neither advice works before the
     * PostConstruct callback.
     */
    private TraceContext.Injector<RocketMqRequestTextMap> injector;
    private TraceContext.Extractor<RocketMqRequestTextMap> extractor;

    @PostConstruct
    public void init() {
        // The adapter's put and get act as setter and getter, so propagation keys are stored as
        // message user properties.
        injector = tracing.propagation().injector(RocketMqRequestTextMap::put);
        extractor = tracing.propagation().extractor(RocketMqRequestTextMap::get);
    }

    @Around(value = "execution(* org.apache.rocketmq.client.producer.DefaultMQProducer.send(..))")
    public Object rocketMqSendJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        Span curSpan = tracer.currentSpan();
        // Sends with no current or only a no-op span pass through untraced, because there is no
        // trace to continue.
        if (curSpan == null || curSpan.isNoop()) {
            return joinPoint.proceed();
        }
        MethodSignature ms = (MethodSignature) joinPoint.getSignature();
        String method = ms.getMethod().getName();
        Object[] args = joinPoint.getArgs();
        // Only calls whose first argument is a single Message are traced; any other first argument
        // is sent unchanged.
        if (args == null || args.length < 1 || args[0] == null || !(args[0] instanceof Message)) {
            return joinPoint.proceed();
        }

        Span span = tracer.nextSpan().name("rocketmq-send").kind(Span.Kind.PRODUCER).remoteServiceName("rocketmq").start();
        try (Tracer.SpanInScope s = tracer.withSpanInScope(span)) {
            Message msg = (Message) args[0];
            // Injection must happen before proceed so the propagation properties leave with the
            // message.
            injector.inject(span.context(), new RocketMqRequestTextMap(msg));

            // Tags are skipped for unsampled spans, but injection above still runs so the sampling
            // decision reaches the consumer.
            if (!span.isNoop()) {
                span.tag("lc", "rocketmqProducer");
                span.tag("rocketmq.topic", msg.getTopic());
                span.tag("rocketmq.tags", StringUtils.defaultString(msg.getTags()));
                span.tag("rocketmq.type", "send");
                span.tag("producer.thread", Thread.currentThread().getName());
                span.tag("producer.serviceGroupKey", StringUtils.defaultString(ServiceGroupUtils.getCurrentGroupKey()));
            }

            return joinPoint.proceed();
        } catch (Exception e) {
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }

    @Around(value = "execution(* org.apache.rocketmq.client.consumer.listener.MessageListener*.consumeMessage(..))")
    public Object rocketMqConsumeJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature ms = (MethodSignature) joinPoint.getSignature();
        String method = ms.getMethod().getName();
        Object[] args = joinPoint.getArgs();
        // The listener's first argument is expected to be the delivered message list.
        if (args == null || args.length < 1 || args[0] == null || !(args[0] instanceof List<?>)) {
            return joinPoint.proceed();
        }

        List<?> list = (List<?>) args[0];
        if (list == null || list.isEmpty() || !(list.get(0) instanceof MessageExt)) {
            return joinPoint.proceed();
        }

        MessageExt msg = (MessageExt) list.get(0);

        Span span = null;
        // Only a one-message delivery continues the producer's trace. For example, with three
        // messages the properties of one message cannot stand for all of them, so the branch below
        // starts a span from whatever span is current instead.
        if (list.size()==1) {
            TraceContextOrSamplingFlags extracted =
                    extractor.extract(new RocketMqRequestTextMap(msg));
            span = tracer.nextSpan(extracted).name("rocketmq-consume").kind(Span.Kind.SERVER).remoteServiceName("rocketmq").start();
        }
        //批量消息情况下，将无法获取链路
        if (span==null) {
        	    span = tracer.nextSpan().name("rocketmq-consume").kind(Span.Kind.SERVER).remoteServiceName("rocketmq").start();
        }
        
        try (Tracer.SpanInScope s = tracer.withSpanInScope(span)) {
            if (!span.isNoop()) {
                span.tag("lc", "rocketmqConsumer");
                // For a multi-message delivery, these tags describe only the first message.
                span.tag("rocketmq.topic", msg.getTopic());
                span.tag("rocketmq.tags", StringUtils.defaultString(msg.getTags()));
                span.tag("rocketmq.type", "consume");
                span.tag("consumer.thread", Thread.currentThread().getName());
                span.tag("consumer.serviceGroupKey", StringUtils.defaultString(ServiceGroupUtils.getCurrentGroupKey()));
            }

            return joinPoint.proceed();
        } catch (Exception e) {
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }

    /**
     * Adapts a Message to the string key/value shape used by Brave propagation.
     */
    class RocketMqRequestTextMap {

        private final Message delegate;

        RocketMqRequestTextMap(Message delegate) {
            this.delegate = delegate;
        }

        /**
         * Iterates over all message properties, not only user properties; a null property map
         * yields an empty iterator.
         */
        public Iterator<Map.Entry<String, String>> iterator() {
            return Optional.ofNullable(delegate.getProperties()).orElse(Collections.emptyMap()).entrySet().iterator();
        }

        public String get(String key) {
            return delegate.getUserProperty(key);
        }

        public void put(String key, String value) {
            // Null or blank values are dropped, so no empty user property is written onto the
            // message.
            if (!org.springframework.util.StringUtils.hasText(value)) {
                return;
            }
            delegate.putUserProperty(key, value);
        }

    }

}
