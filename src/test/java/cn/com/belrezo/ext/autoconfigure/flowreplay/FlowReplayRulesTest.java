package cn.com.belrezo.ext.autoconfigure.flowreplay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.record.RecordContextHolder;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordRocketMqProducerPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop.RecordSpringMvcFilter;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.endpoint.RecordConfigDto;
import cn.com.belrezo.ext.autoconfigure.flowreplay.record.sampler.AlwaysRecordSampler;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ParamComparator;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayMockSupport;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayMybatisPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayRocketMqProducerPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.config.FlowReplayEnvironmentPostProcessor;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.MybatisFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpanType;
import cn.com.belrezo.ext.autoconfigure.web.wrapper.BodyReaderHttpServletRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class FlowReplayRulesTest {

    private static final String MOCKED = "%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%";

    @BeforeAll
    static void loadClockMockOutsideReplayEnv() {
        // loaded here, outside the replay environment, the clock and UUID stay real for the other tests
        ReplayMockSupport.setOffsetMillis(0);
    }

    @AfterEach
    void leaveReplayEnv() {
        System.clearProperty(FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY);
        ReplayTraceContext.remove();
        FlowReplayTrace.remove();
    }

    @Test
    void comparatorReportsColumnPathsAndSkipsMockedAndWhitelistedColumns() {
        Map<String, Object> record = map("user", map("name", "a", "age", 1), "gmtCreate", 1, "token", "t1", "items", Arrays.asList(1, 2));
        Map<String, Object> replay = map("user", map("name", "b", "age", 1), "gmtCreate", 2, "token", MOCKED, "items", Arrays.asList(1));
        assertThat(ParamComparator.compareObject(record, replay).getDiffItems()).extracting(ParamComparator.DiffItem::getColumnPath)
                .containsExactlyInAnyOrder("_obj.user.name", "_obj.items[]._length");

        assertThat(ParamComparator.compareArray(new Object[]{"x", 1}, new Object[]{"x", 2}).getDiffItems())
                .extracting(ParamComparator.DiffItem::getParamIdx, ParamComparator.DiffItem::getColumnPath)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(1, "_value"));
        assertThat(ParamComparator.compareArray(new Object[]{"x"}, new Object[]{"x", 2}).getDiffItems())
                .extracting(ParamComparator.DiffItem::getColumnPath).containsExactly("_obj[]._length");
        assertThat(ParamComparator.compareArray(null, new Object[0]).getDiffItems())
                .extracting(ParamComparator.DiffItem::getColumnPath).containsExactly("_obj[]");
        assertThat(ParamComparator.compareObject(new byte[]{1, 2}, MOCKED.getBytes()).isEqual()).isTrue();
    }

    @Test
    void mybatisReplayReturnsTheRecordedRowsAndStopsOnAnotherStatement() throws Throwable {
        Map<String, Object> recordParameter = new HashMap<>(map("id", 1));
        MybatisFlowReplaySpan recorded = MybatisFlowReplaySpan.createSpan("user.select", recordParameter);
        recorded.setRet(new ArrayList<>(Collections.singletonList("row-1")));
        startReplay(mainSpan(), recorded, recorded);

        ReplayMybatisPlugin plugin = new ReplayMybatisPlugin();
        Object rows = plugin.intercept(query("user.select", new HashMap<>(map("id", 2))));
        assertThat(rows).isEqualTo(Collections.singletonList("row-1"));
        assertThat(ReplayTraceContext.get().getStepDiffColumns()).extracting(StepDiffColumn::getColumnPath).containsExactly("_obj.id");

        assertThatThrownBy(() -> plugin.intercept(query("user.delete", recordParameter))).isInstanceOf(FlowReplayException.class);
        assertThat(ReplayTraceContext.get().getErrorMsgType()).isEqualTo(FlowReplayErrorMsgTypeEnum.EM_1021);
    }

    @Test
    void rocketMqSendIsRecordedAndThenAnsweredFromTheRecording() throws Exception {
        RecordContextHolder.start(new RecordConfigDto(1L, 1024, 1, 1.0f, Collections.emptyList()));
        FlowReplayTrace trace;
        try {
            FlowReplayTrace.createTrace(mainSpan());
            DefaultMQProducer recording = proxy(new RecordRocketMqProducerPlugin());
            assertThat(recording.send(new Message("topic", "one".getBytes())).getMsgId()).isEqualTo("msg-1");
            trace = FlowReplayTrace.get();
        } finally {
            FlowReplayTrace.remove();
            RecordContextHolder.end();
        }
        assertThat(trace.getSubSpans()).extracting(FlowReplaySpan::getSpanType).containsExactly(SpanType.ROCKETMQ);

        startReplay(trace.getMainSpan(), trace.getSubSpans().toArray(new FlowReplaySpan[0]));
        DefaultMQProducer replaying = proxy(new ReplayRocketMqProducerPlugin());
        assertThat(replaying.send(new Message("topic", "two".getBytes())).getMsgId()).isEqualTo("msg-1");
        assertThat(ReplayTraceContext.get().getStepDiffColumns()).extracting(StepDiffColumn::getColumnPath).containsExactly("_obj.body");
        assertThatThrownBy(() -> replaying.send(new Message("topic", "two".getBytes()))).isInstanceOf(FlowReplayException.class);
        assertThat(ReplayTraceContext.get().getErrorMsgType()).isEqualTo(FlowReplayErrorMsgTypeEnum.EM_001);
    }

    @Test
    void recordFilterSkipsRpcMultipartAndOwnEndpoints() throws Exception {
        RecordSpringMvcFilter filter = new RecordSpringMvcFilter();
        ReflectionTestUtils.setField(filter, "recordSampler", new AlwaysRecordSampler());
        RecordContextHolder.start(new RecordConfigDto(2L, 1024, 1, 1.0f, Collections.emptyList()));
        try {
            MockHttpServletRequest rpc = new MockHttpServletRequest("GET", "/api");
            rpc.addHeader("X-Rpc", "true");
            MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/api");
            upload.addHeader("Content-Type", "multipart/form-data; boundary=x");
            MockHttpServletRequest own = new MockHttpServletRequest("POST", "/flow/record/stop");
            for (MockHttpServletRequest request : Arrays.asList(rpc, upload, own)) {
                MockFilterChain chain = new MockFilterChain();
                filter.doFilter(request, new MockHttpServletResponse(), chain);
                assertThat(chain.getRequest()).isSameAs(request);
            }
            MockFilterChain chain = new MockFilterChain();
            filter.doFilter(new MockHttpServletRequest("GET", "/api"), new MockHttpServletResponse(), chain);
            assertThat(chain.getRequest()).isInstanceOf(BodyReaderHttpServletRequestWrapper.class);
        } finally {
            RecordContextHolder.end();
        }
    }

    @Test
    void environmentPostProcessorStopsEurekaRegistrationOfAReplayWebApp() {
        SpringApplication application = new SpringApplication();
        application.setWebApplicationType(WebApplicationType.SERVLET);
        StandardEnvironment normal = new StandardEnvironment();
        new FlowReplayEnvironmentPostProcessor().postProcessEnvironment(normal, application);
        assertThat(normal.getProperty("eureka.client.register-with-eureka")).isNull();

        System.setProperty(FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY, "replay");
        StandardEnvironment replay = new StandardEnvironment();
        replay.getSystemProperties().put("eureka.client.register-with-eureka", "true");
        new FlowReplayEnvironmentPostProcessor().postProcessEnvironment(replay, application);
        assertThat(replay.getProperty("eureka.client.register-with-eureka")).isEqualTo("false");
    }

    private static void startReplay(FlowReplaySpan mainSpan, FlowReplaySpan... subSpans) {
        FlowReplayTrace trace = new FlowReplayTrace();
        trace.setTraceId("trace-1");
        trace.setMainSpan(mainSpan);
        trace.setSubSpans(new ArrayList<>(Arrays.asList(subSpans)));
        System.setProperty(FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY, "replay");
        FlowReplayTrace.createReplayTrace(mainSpan(), "trace-1");
        ReplayTraceContext.create(trace, FlowReplayTrace.get());
    }

    private static FlowReplaySpan mainSpan() {
        return new FlowReplaySpan() {
            @Override
            public SpanType getSpanType() {
                return SpanType.SPRING_MVC;
            }
        };
    }

    private static Invocation query(String statementId, Object parameter) throws NoSuchMethodException {
        Configuration configuration = new Configuration();
        MappedStatement ms = new MappedStatement.Builder(configuration, statementId, new StaticSqlSource(configuration, "select 1"), SqlCommandType.SELECT).build();
        return new Invocation(null, Executor.class.getMethod("update", MappedStatement.class, Object.class), new Object[]{ms, parameter, RowBounds.DEFAULT, null});
    }

    private static DefaultMQProducer proxy(Object aspect) {
        AspectJProxyFactory factory = new AspectJProxyFactory(new BrokerlessProducer());
        factory.setProxyTargetClass(true);
        factory.addAspect(aspect);
        return factory.getProxy();
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Answers sends itself, in place of a broker.
     */
    public static class BrokerlessProducer extends DefaultMQProducer {

        private final AtomicInteger sent = new AtomicInteger();

        @Override
        public SendResult send(Message msg) {
            return new SendResult(SendStatus.SEND_OK, "msg-" + sent.incrementAndGet(), "off", new MessageQueue("topic", "broker", 0), 0L);
        }
    }
}
