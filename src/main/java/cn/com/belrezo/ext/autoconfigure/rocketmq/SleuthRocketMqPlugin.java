/*
 * Propagates Brave trace context through RocketMQ messages using two around-advices. Around
 * producer send, when a trace is active and the first argument is a Message, it opens a PRODUCER
 * child span and writes its context into the message's user properties. It then tags the span,
 * proceeds and finishes it. Around listener consumeMessage, it opens a SERVER span for the batch:
 * a one-message batch continues the trace read from that message's properties, while larger
 * batches start from the current context. The injector and extractor built in init read and write
 * properties through RocketMqRequestTextMap.
 */
package cn.com.belrezo.ext.autoconfigure.rocketmq;

import brave.Span;
import brave.Tags;
import brave.Tracer;
import brave.Tracing;
import brave.propagation.TraceContext;
import brave.propagation.TraceContextOrSamplingFlags;

import cn.com.talrevex.boot.perftest.PerfTestContext;
import cn.com.belrezo.ext.autoconfigure.grouping.ServiceGroupContext;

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
    private Tracing tracing;

    /**
     * Null until init runs after injection; both advices depend on it.
     */
    private TraceContext.Injector<RocketMqRequestTextMap> injector;
    private TraceContext.Extractor<RocketMqRequestTextMap> extractor;

    @PostConstruct
    public void init(){
        // Each propagation header goes through put, which drops blank values.
        this.injector = this.tracing.propagation().injector((carrier, key, value)->{
            carrier.put(key, value);
        });
        this.extractor = this.tracing.propagation().extractor((carrier, key)->{
            return carrier.get(key);
        });
    }


    /**
     * Matches every send overload of DefaultMQProducer; overloads whose first argument is not a
     * single Message, such as a batch collection, proceed untraced.
     */
    @Around("execution(* org.apache.rocketmq.client.producer.DefaultMQProducer.send(..))")
    public Object rocketMqSendJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable{
        Span curSpan = tracer.currentSpan();

        // Without an active, non-noop span, the message is sent with no trace headers, so only
        // sends made inside a trace carry context.
        if(curSpan!=null && !curSpan.isNoop()){
            MethodSignature signature = (MethodSignature) joinPoint.getSignature();
            signature.getMethod().getName();
            Object[] args = joinPoint.getArgs();
            if(args!=null && args.length >=1 && args[0]!=null && args[0] instanceof Message){
                // nextSpan makes the send span a child of the current span.
                Span span = tracer.nextSpan()
                        .name("rocketmq-send")
                        .kind(Span.Kind.PRODUCER)
                        .remoteServiceName("rocketmq")
                        .start();

                try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {
                    Message msg = (Message)args[0];

                    // Headers are written before proceed so they travel with the message being
                    // sent.
                    this.injector.inject(span.context(), new RocketMqRequestTextMap(msg));

                    if (!span.isNoop()) {
                        span.tag("lc", "rocketmqProducer");
                        span.tag("rocketmq.topic", msg.getTopic());
                        span.tag("rocketmq.tags", StringUtils.defaultString(msg.getTags()));
                        span.tag("rocketmq.type", "send");
                        span.tag("producer.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
                        span.tag("producer.thread", Thread.currentThread().getName());
                        span.tag("producer.serviceGroupKey", StringUtils.defaultString(ServiceGroupContext.getCurrentGroupKey()));
                    }

                    // The span stays in scope for the send; exceptions are tagged as errors and
                    // rethrown, and the span is finished in the finally block whether or not the
                    // send succeeded.
                    Object o = joinPoint.proceed();
                    return o;
                } catch (Exception e) {
                    Tags.ERROR.tag(e, span);
                    throw e;
                } finally {
                    span.finish();
                }
            }else{
               return  joinPoint.proceed();
            }

        }else{
            return joinPoint.proceed();
        }
    }


    /**
     * The wildcard covers consumeMessage on both the concurrent and the orderly listener
     * interfaces.
     */
    @Around("execution(* org.apache.rocketmq.client.consumer.listener.MessageListener*.consumeMessage(..))")
    public Object rocketMqConsumeJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable{
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        signature.getMethod().getName();
        Object[] args = joinPoint.getArgs();
        // The topic and tags recorded on the span come from the first message of the batch only.
        if(args!=null && args.length >=1 && args[0]!=null && args[0] instanceof List<?>){
            List list = (List)args[0];

            if(list!=null && list.size() >0 && list.get(0) instanceof MessageExt){
                MessageExt msg = (MessageExt)list.get(0);
                Span span = null;

                // A batch of three messages may come from three different traces and cannot share
                // one parent, so only a single message has its context extracted.
                if(list.size() == 1){
                    TraceContextOrSamplingFlags extracted =  this.extractor.extract(new RocketMqRequestTextMap(msg));

                    span = tracer.nextSpan(extracted)
                            .name("rocketmq-consume")
                            .kind(Span.Kind.SERVER)
                            .remoteServiceName("rocketmq")
                            .start();

                }
                // Fallback for batches: a span based on the current context instead of the
                // messages' headers.
                if(span==null) {
                    span = tracer.nextSpan()
                            .name("rocketmq-consume")
                            .kind(Span.Kind.SERVER)
                            .remoteServiceName("rocketmq")
                            .start();
                }

                // Keeping the span in scope makes any spans the listener creates its children.
                try (Tracer.SpanInScope scope = tracer.withSpanInScope(span)) {

                    if (!span.isNoop()) {
                        span.tag("lc", "rocketmqConsumer");
                        span.tag("rocketmq.topic", msg.getTopic());
                        span.tag("rocketmq.tags", StringUtils.defaultString(msg.getTags()));
                        span.tag("rocketmq.type", "consume");
                        span.tag("consumer.thread", Thread.currentThread().getName());
                        span.tag("consumer.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
                        span.tag("consumer.serviceGroupKey", StringUtils.defaultString(ServiceGroupContext.getCurrentGroupKey()));

                    }

                    Object o = joinPoint.proceed();
                    return o;
                } catch (Exception e) {
                    Tags.ERROR.tag(e, span);
                    throw e;
                } finally {
                    span.finish();
                }

            }else{
                return  joinPoint.proceed();
            }
        }else{
            return joinPoint.proceed();
        }
    }



    /**
     * Adapts a Message's user properties to the carrier the Brave injector and extractor use.
     */
    static class RocketMqRequestTextMap {

        private final Message delegate;

        RocketMqRequestTextMap(Message delegate) {
            this.delegate = delegate;
        }

        public Iterator<Map.Entry<String, String>> iterator() {
            return Optional.ofNullable(this.delegate.getProperties()).orElse(Collections.emptyMap()).entrySet().iterator();
        }

        /**
         * Returns null when the property is absent, which the extractor treats as a missing
         * header.
         */
        public String get(String key) {
            return this.delegate.getUserProperty(key);
        }

        /**
         * Null, empty or whitespace-only values are skipped, so no blank user property is written
         * to the message.
         */
        public void put(String key, String value) {
            if(!org.springframework.util.StringUtils.hasText(value)){
                return;
            }
            this.delegate.putUserProperty(key, value);
        }

    }



}
