/*
 * Tests this library's tracing pieces against a Brave tracer that reports each finished span into
 * an in-memory list. The pieces are two servlet filters and a logback turbo filter that together
 * turn on debug tracing for one request, the client-call plugins added by SleuthAutoConfiguration,
 * and a Dubbo filter that carries a trace from a consumer call to a provider call. JUnit builds a
 * new instance of the class for each test method, so every test gets its own list, Tracing and
 * Tracer from the fields, and the Tracing is closed after each one.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.ErrorParser;
import brave.ScopedSpan;
import brave.Tracer;
import brave.Tracing;
import brave.baggage.BaggageField;
import brave.baggage.BaggagePropagation;
import brave.baggage.BaggagePropagationConfig.SingleBaggageField;
import brave.handler.FinishedSpanHandler;
import brave.handler.MutableSpan;
import brave.propagation.B3Propagation;
import brave.propagation.TraceContext;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.spi.FilterReply;

import cn.com.belrezo.ext.autoconfigure.cloud.zipkin.TalrevexTraceFilter;
import cn.com.belrezo.ext.autoconfigure.cloud.zipkin.TalrevexTraceSecondFilter;
import cn.com.belrezo.ext.autoconfigure.cloud.zipkin.ZipkinLogTurboFilter;
import cn.com.talrevex.boot.utils.MainApplicationContextHolder;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.AppResponse;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.protocol.dubbo.FutureAdapter;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.HTableInterfaceFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cloud.sleuth.autoconfig.TraceAutoConfiguration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import zipkin2.Span;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Spans are reported in-process to a list.
 */
class SleuthTracingTest {

    /**
     * A copy-on-write list, so spans can be appended from any thread while the test reads the
     * list.
     */
    private final List<Span> spans = new CopyOnWriteArrayList<>();

    /**
     * B3 propagation with a remote baggage field named "x-b3-flags", so that header travels with
     * the B3 headers. Each finished span is converted to a zipkin2 Span and appended to the list.
     */
    private final Tracing tracing = Tracing.newBuilder().localServiceName("test")
            .propagationFactory(BaggagePropagation.newFactoryBuilder(B3Propagation.FACTORY)
                    .add(SingleBaggageField.remote(BaggageField.create("x-b3-flags"))).build())
            .spanReporter(spans::add).build();

    private final Tracer tracer = tracing.tracer();

    @AfterEach
    void close() {
        // Closing ends this test's Tracing, so it does not outlive the test that made it.
        tracing.close();
    }

    /**
     * A request whose ZIPKIN_MODEL parameter is DEBUG must leave TalrevexTraceFilter with
     * X-B3-Flags set to 1, the B3 debug flag. The turbo filter must accept DEBUG events only while
     * the second filter is handling that request, and a request without the parameter must get no
     * flags header.
     */
    @Test
    void traceFiltersTurnOnDebugModeAndLetDebugLogsThrough() throws Exception {
        // This instance is discarded, and the filter built later in this test gets no tracer of
        // its own, so the test relies on this call reaching state that the instances share.
        new TalrevexTraceSecondFilter().setTracer(tracer);
        ZipkinLogTurboFilter turboFilter = new ZipkinLogTurboFilter();
        ch.qos.logback.classic.Logger logger = new LoggerContext().getLogger("x");
        AtomicReference<HttpServletRequest> passed = new AtomicReference<>();
        AtomicReference<FilterReply> replyInRequest = new AtomicReference<>();

        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
        request.setParameter(TalrevexTraceFilter.ZIPKIN_MODEL, "DEBUG");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The chain captures the request the filter passes on, which can differ from the one
        // given, so the header check sees what downstream code would see.
        new TalrevexTraceFilter().doFilter(request, response, (req, res) -> passed.set((HttpServletRequest) req));
        assertThat(passed.get().getHeader("X-B3-Flags")).isEqualTo("1");

        // A scoped span stands in for the span a tracing filter would have opened, so the second
        // filter finds a current trace.
        ScopedSpan span = tracer.startScopedSpan("request");
        try {
            // The request passed on by the first filter carries the flags header; decide is called
            // inside the chain, so its reply is taken while the request is in progress.
            new TalrevexTraceSecondFilter().doFilter(passed.get(), response, (req, res) ->
                    replyInRequest.set(turboFilter.decide(null, logger, Level.DEBUG, "m", null, null)));
        } finally {
            span.finish();
        }
        assertThat(replyInRequest.get()).isEqualTo(FilterReply.ACCEPT);
        // The second filter is expected to put the current trace id on the response.
        assertThat(response.getHeader("X-B3-TraceId")).isEqualTo(span.context().traceIdString());
        // The same call made after the request has finished gets NEUTRAL, so debug logging is tied
        // to the request and does not stay on.
        assertThat(turboFilter.decide(null, logger, Level.DEBUG, "m", null, null)).isEqualTo(FilterReply.NEUTRAL);

        // A control request without the parameter.
        MockHttpServletRequest plain = new MockHttpServletRequest("GET", "/orders");
        new TalrevexTraceFilter().doFilter(plain, new MockHttpServletResponse(), (req, res) -> passed.set((HttpServletRequest) req));
        assertThat(passed.get().getHeader("X-B3-Flags")).isNull();
    }

    /**
     * With no current span, the second filter must hand on the very same request object rather
     * than a wrapper.
     */
    @Test
    void secondTraceFilterPassesOnARequestWithoutACurrentSpan() throws Exception {
        TalrevexTraceSecondFilter filter = new TalrevexTraceSecondFilter();
        filter.setTracer(tracer);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders");
        AtomicReference<HttpServletRequest> passed = new AtomicReference<>();
        filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> passed.set((HttpServletRequest) req));
        assertThat(passed.get()).isSameAs(request);
    }

    /**
     * A bean factory that returns Mockito mocks, so table calls need no HBase server; releasing a
     * table does nothing.
     */
    public static class TableFactory implements HTableInterfaceFactory {
        @Override
        public HTableInterface createHTableInterface(Configuration config, byte[] tableName) {
            return mock(HTableInterface.class);
        }

        @Override
        public void releaseHTableInterface(HTableInterface table) {
        }
    }

    /**
     * Starts TraceAutoConfiguration with SleuthAutoConfiguration, Jedis and Lettuce connection
     * factories, the table factory and a mocked JestClient. A FinishedSpanHandler records the name
     * of each finished span. Only calls made under the parent span may appear, in the order they
     * finish, with the parent last because it finishes after its children.
     */
    @Test
    void pluginsOfTheAutoConfigurationTraceTheirClientsCallsUnderTheCurrentSpan() {
        List<String> names = new CopyOnWriteArrayList<>();
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(TraceAutoConfiguration.class, SleuthAutoConfiguration.class))
                .withBean(FinishedSpanHandler.class, () -> new FinishedSpanHandler() {
                    @Override
                    public boolean handle(TraceContext context, MutableSpan span) {
                        // Adding to a list returns true, and a handler that returns false drops
                        // the span, so each span is kept.
                        return names.add(span.name());
                    }
                })
                .withBean(JedisConnectionFactory.class).withBean(LettuceConnectionFactory.class)
                .withBean(TableFactory.class).withBean(JestClient.class, () -> mock(JestClient.class))
                .run(context -> {
                    // This call happens before any span is open, and the expected names include
                    // none for it.
                    try (RedisConnection connection = context.getBean(JedisConnectionFactory.class).getConnection()) {
                        connection.get("sleuth:untraced".getBytes());
                    }
                    ScopedSpan parent = context.getBean(Tracer.class).startScopedSpan("parent");
                    try (RedisConnection jedis = context.getBean(JedisConnectionFactory.class).getConnection();
                         RedisConnection lettuce = context.getBean(LettuceConnectionFactory.class).getConnection()) {
                        jedis.set("sleuth:k".getBytes(), "v".getBytes());
                        lettuce.get("sleuth:k".getBytes());
                        Table table = context.getBean(TableFactory.class).createHTableInterface(null, "t".getBytes());
                        table.put(new Put("r".getBytes()));
                        // getName is expected to create no span; only the put appears.
                        table.getName();
                        context.getBean(JestClient.class).execute(mock(Action.class));
                    } finally {
                        parent.finish();
                    }
                    assertThat(names).containsExactly("redis:/set", "redis:/get", "Hbase:/put", "Jest:/execute", "parent");
                });
    }

    /**
     * Registers the test's Tracer, Tracing and an ErrorParser in a plain context and hands it to
     * MainApplicationContextHolder, where the no-argument SleuthDubboFilter has to find them. One
     * consumer call and one provider call must report two spans with the same name and trace id:
     * first the client span, then the server span.
     */
    @Test
    void dubboFilterCarriesTheTraceFromConsumerToProvider() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(Tracer.class, () -> tracer);
        context.registerBean(Tracing.class, () -> tracing);
        context.registerBean(ErrorParser.class, ErrorParser::new);
        context.refresh();
        MainApplicationContextHolder._setApplicationContext(context);
        try {
            Invocation invocation = mock(Invocation.class);
            when(invocation.getMethodName()).thenReturn("run");
            SleuthDubboFilter filter = new SleuthDubboFilter();

            filter.invoke(invoker("consumer"), invocation);
            // Copies what the consumer side wrote to the client attachments into the context the
            // provider side reads, so the trace travels as it would across the network.
            RpcContext.getContext().getObjectAttachments().putAll(RpcContext.getClientAttachment().getObjectAttachments());
            filter.invoke(invoker("provider"), invocation);
        } finally {
            // Clears the holder and the thread's RpcContext, so no later code on this thread sees
            // this test's state.
            MainApplicationContextHolder._setApplicationContext(null);
            RpcContext.removeContext();
            context.close();
        }
        assertThat(spans).extracting(Span::name).containsOnly("dubbo:/runnable/run");
        assertThat(spans).extracting(Span::kind).containsExactly(Span.Kind.CLIENT, Span.Kind.SERVER);
        assertThat(spans.get(1).traceId()).isEqualTo(spans.get(0).traceId());

        // an async call's client span ends with its future (the filter keeps the tracer it found)
        CompletableFuture<AppResponse> reply = new CompletableFuture<>();
        Invoker<?> async = invoker("consumer");
        // As in an async Dubbo call, the invoker leaves a future on the RpcContext and returns at
        // once.
        when(async.invoke(any())).thenAnswer(call -> {
            RpcContext.getContext().setFuture(new FutureAdapter<>(reply));
            return mock(Result.class);
        });
        new SleuthDubboFilter().invoke(async, mock(Invocation.class));
        // The RpcContext is removed before the reply arrives, so the client span can only end from
        // the future's completion.
        RpcContext.removeContext();
        // Still two spans, because the async client span stays open until the reply completes.
        assertThat(spans).hasSize(2);
        reply.complete(new AppResponse());
        assertThat(spans).hasSize(3);
    }

    /**
     * A mocked invoker whose URL "side" parameter marks it as consumer or provider, with Runnable
     * as its interface and a mocked Result from every invoke; raw types let the stubbing compile.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Invoker<?> invoker(String side) {
        Invoker invoker = mock(Invoker.class);
        when(invoker.getUrl()).thenReturn(URL.valueOf("dubbo://localhost:20880/Runnable?side=" + side));
        when(invoker.getInterface()).thenReturn(Runnable.class);
        when(invoker.invoke(any())).thenReturn(mock(Result.class));
        return invoker;
    }
}
