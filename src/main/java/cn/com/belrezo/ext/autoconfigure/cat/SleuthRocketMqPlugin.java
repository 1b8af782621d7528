/*
 * Aspect that traces RocketMQ producer sends and listener consumption with Brave spans, carrying
 * the trace context in message user properties. init runs after field injection and builds the
 * injector and extractor from Tracing; both advices depend on them. The send advice traces only
 * when a non-noop span is current and the first argument is a Message. The consume advice traces
 * when the first argument is a non-empty List whose first element is a MessageExt.
 * RocketMqRequestTextMap adapts a Message to the propagation getter and setter.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.ErrorParser;
import brave.Span;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class SleuthRocketMqPlugin {

	private static final Logger log = LoggerFactory.getLogger(SleuthRocketMqPlugin.class);

	@Autowired
	private Tracer tracer;

	@Autowired
	private ErrorParser errorParser;

	@Autowired
	private Tracing tracing;

	private TraceContext.Injector<RocketMqRequestTextMap> injector;
	private TraceContext.Extractor<RocketMqRequestTextMap> extractor;

	@PostConstruct
	public void init() {
		// Runs after the Tracing field is injected; the advices would hit null injector or
		// extractor if called before this.
		injector = tracing.propagation()
			.injector((rocketMqRequestTextMap, key, value) -> rocketMqRequestTextMap.put(key, value));

		extractor = tracing.propagation()
			.extractor((rocketMqRequestTextMap, key) -> rocketMqRequestTextMap.get(key));
	}

	@Around("execution(* org.apache.rocketmq.client.producer.DefaultMQProducer.send(..))")
	public Object rocketMqSendJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
		Span curSpan = tracer.currentSpan();

		// A send outside an active, sampled trace is not traced and gets no trace properties.
		if (curSpan == null || curSpan.isNoop()) {
			return joinPoint.proceed();
		}

		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		String methodName = signature.getMethod().getName();

		Object[] args = joinPoint.getArgs();
		// Any other first argument, or none, makes the send proceed untraced.
		if (args == null || args.length < 1 || args[0] == null || !(args[0] instanceof Message)) {
			return joinPoint.proceed();
		} else {
			Span span = tracer.nextSpan().name("rocketmq-send").kind(Span.Kind.PRODUCER).remoteServiceName("rocketmq").start();
			try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
				Message msg = (Message) args[0];
				// The context is written into the message's user properties before proceed, so the
				// properties are part of the message when it is sent.
				injector.inject(span.context(), new RocketMqRequestTextMap(msg));
				if (!span.isNoop()) {
					span.tag("lc", "rocketmqProducer");
					span.tag("rocketmq.topic", msg.getTopic());
					span.tag("rocketmq.tags", StringUtils.defaultString(msg.getTags()));
					span.tag("rocketmq.type", "send");
					span.tag("producer.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
					span.tag("producer.thread", Thread.currentThread().getName());
					// defaultString turns a null group key into an empty tag value.
					span.tag("producer.serviceGroupKey", StringUtils.defaultString(ServiceGroupContext.getCurrentGroupKey()));
				}
				return joinPoint.proceed();
			} catch (Exception e) {
				errorParser.error(e, span);
				throw e;
			} finally {
				span.finish();
			}
		}
	}

	@Around("execution(* org.apache.rocketmq.client.consumer.listener.MessageListener*.consumeMessage(..))")
	public Object rocketMqConsumeJoinPoint(ProceedingJoinPoint joinPoint) throws Throwable {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		String methodName = signature.getMethod().getName();

		Object[] args = joinPoint.getArgs();
		// The listener's first argument is expected to be the delivered message list; anything
		// else proceeds untraced.
		if (args == null || args.length < 1 || args[0] == null || !(args[0] instanceof List)) {
			return joinPoint.proceed();
		}
		List<?> list = (List<?>) args[0];
		if (list == null || list.isEmpty() || !(list.get(0) instanceof MessageExt)) {
			return joinPoint.proceed();
		}

		MessageExt msg = (MessageExt) list.get(0);
		Span span = null;
		// Only a single message supplies a parent context. For a batch, the span comes from
		// nextSpan() with no extracted parent, and the tags still describe the first message.
		if (list.size() == 1) {
			/**
			 * 兼容无batch消息
			 */
			TraceContextOrSamplingFlags extracted = extractor.extract(new RocketMqRequestTextMap(msg));
			span = tracer.nextSpan(extracted).name("rocketmq-consume").kind(Span.Kind.SERVER).remoteServiceName("rocketmq").start();
		}
		// Only true for batches of two or more messages, since the single-message branch always
		// assigns a span.
		if (span == null) {
			span = tracer.nextSpan().name("rocketmq-consume").kind(Span.Kind.SERVER).remoteServiceName("rocketmq").start();
		}

		// With the span in scope, spans created inside the listener become its children.
		try (Tracer.SpanInScope ws = tracer.withSpanInScope(span)) {
			if (!span.isNoop()) {
				span.tag("lc", "rocketmqConsumer");
				span.tag("rocketmq.topic", msg.getTopic());
				span.tag("rocketmq.tags", StringUtils.defaultString(msg.getTags()));
				span.tag("rocketmq.type", "consume");
				span.tag("consumer.thread", Thread.currentThread().getName());
				span.tag("consumer.isPerfTest", Boolean.toString(PerfTestContext.isCurrentInPerfTestMode()));
				span.tag("consumer.serviceGroupKey", StringUtils.defaultString(ServiceGroupContext.getCurrentGroupKey()));
			}
			return joinPoint.proceed();
		} catch (Exception e) {
			errorParser.error(e, span);
			throw e;
		} finally {
			span.finish();
		}
	}


	class RocketMqRequestTextMap {
		private final Message delegate;

		RocketMqRequestTextMap(Message delegate) {
			this.delegate = delegate;
		}

		/**
		 * A message whose properties map is null yields an empty iterator.
		 */
		public Iterator<Map.Entry<String, String>> iterator() {
			return Optional.ofNullable(delegate.getProperties())
				.orElse(Collections.emptyMap())
				.entrySet().iterator();
		}

		public String get(String key) {
			// Reads the user property that put wrote on the producer side, or null when the
			// message carries no such key.
			return delegate.getUserProperty(key);
		}

		public void put(String key, String value) {
			// Null or blank values are skipped so no empty property is added to the message.
			if (!org.springframework.util.StringUtils.hasText(value)) {
				return;
			}
			delegate.putUserProperty(key, value);
		}
	}
}
