/*
 * Checks the replay rules without a running replay instance. It covers how ParamComparator names
 * differing column paths, how the HTTP client span parses query parameters, how the MyBatis replay
 * plug-in answers from a recorded span and notes step diffs, and that a replay web app turns off
 * Eureka registration. Tests that enter the replay environment set the system property and the
 * thread-bound trace state. leaveReplayEnv clears all of it after each test so nothing carries
 * into the next.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay;

import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ParamComparator;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayMockSupport;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop.ReplayMybatisPlugin;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.HttpClientFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.MybatisFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpanType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class FlowReplayRulesTest {

    /**
     * A replayed value equal to this text, or to its bytes, compares as equal to whatever was
     * recorded.
     */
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
        // user.name a vs b and the length of items, 2 vs 1, are reported. Age is equal. Token is
        // masked by MOCKED. gmtCreate differs, 1 vs 2, yet is not reported, so that column is
        // skipped by name.
        Map<String, Object> record = map("user", map("name", "a", "age", 1), "gmtCreate", 1, "token", "t1", "items", Arrays.asList(1, 2));
        Map<String, Object> replay = map("user", map("name", "b", "age", 1), "gmtCreate", 2, "token", MOCKED, "items", Arrays.asList(1));
        assertThat(ParamComparator.compareObject(record, replay).getDiffItems()).extracting(ParamComparator.DiffItem::getColumnPath)
                .containsExactlyInAnyOrder("_obj.user.name", "_obj.items[]._length");

        // Arguments are compared by position: the second, 1 vs 2, is a plain value, so it is
        // reported as paramIdx 1 with path _value.
        assertThat(ParamComparator.compareArray(new Object[]{"x", 1}, new Object[]{"x", 2}).getDiffItems())
                .extracting(ParamComparator.DiffItem::getParamIdx, ParamComparator.DiffItem::getColumnPath)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(1, "_value"));
        // A different number of arguments is reported as the array length rather than per
        // argument.
        assertThat(ParamComparator.compareArray(new Object[]{"x"}, new Object[]{"x", 2}).getDiffItems())
                .extracting(ParamComparator.DiffItem::getColumnPath).containsExactly("_obj[]._length");
        // A null recorded array against an empty replayed one is reported on the array itself.
        assertThat(ParamComparator.compareArray(null, new Object[0]).getDiffItems())
                .extracting(ParamComparator.DiffItem::getColumnPath).containsExactly("_obj[]");
        assertThat(ParamComparator.compareObject(new byte[]{1, 2}, MOCKED.getBytes()).isEqual()).isTrue();
    }

    @Test
    void anHttpClientSpanKeepsAParameterValueThatHoldsAnEqualsSign() throws Exception {
        // Only the first '=' splits a pair, so sign=x=y yields sign -> [x=y].
        assertThat(HttpClientFlowReplaySpan.parseRequestParameters(new HttpGet("http://127.0.0.1/a?sign=x=y&page=2")))
                .containsEntry("sign", Collections.singletonList("x=y")).containsEntry("page", Collections.singletonList("2"));
    }

    @Test
    void mybatisReplayReturnsTheRecordedRowsAndStopsOnAnotherStatement() throws Throwable {
        // Recorded with id 1 and replayed below with id 2, so the parameters differ on one column.
        Map<String, Object> recordParameter = new HashMap<>(map("id", 1));
        MybatisFlowReplaySpan recorded = MybatisFlowReplaySpan.createSpan("user.select", recordParameter);
        recorded.setRet(new ArrayList<>(Collections.singletonList("row-1")));
        // The recorded span is queued twice so a second recorded step is there for the second
        // intercept.
        startReplay(mainSpan(), recorded, recorded);

        ReplayMybatisPlugin plugin = new ReplayMybatisPlugin();
        // The recorded rows come back, and the id mismatch is kept as a step diff instead of
        // failing the call.
        Object rows = plugin.intercept(query("user.select", new HashMap<>(map("id", 2))));
        assertThat(rows).isEqualTo(Collections.singletonList("row-1"));
        assertThat(ReplayTraceContext.get().getStepDiffColumns()).extracting(StepDiffColumn::getColumnPath).containsExactly("_obj.id");

        // A statement id other than the recorded one stops the replay with FlowReplayException and
        // sets error type EM_1021 on the trace context.
        assertThatThrownBy(() -> plugin.intercept(query("user.delete", recordParameter))).isInstanceOf(FlowReplayException.class);
        assertThat(ReplayTraceContext.get().getErrorMsgType()).isEqualTo(FlowReplayErrorMsgTypeEnum.EM_1021);
    }

    @Test
    void aReplayWebAppDoesNotRegisterWithEureka() {
        // The property is set before the context starts; registration asked for on the command
        // line is read back as false.
        System.setProperty(FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY, "replay");
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ServletWebServerFactoryAutoConfiguration.class)
                .run("--server.port=0", "--eureka.client.register-with-eureka=true")) {
            assertThat(context.getEnvironment().getProperty("eureka.client.register-with-eureka")).isEqualTo("false");
        }
    }

    /**
     * Builds the recorded trace from the given spans, enters the replay environment, creates the
     * current replay trace, and binds the recorded and current traces together in
     * ReplayTraceContext. The property is set before the replay trace is created.
     */
    private static void startReplay(FlowReplaySpan mainSpan, FlowReplaySpan... subSpans) {
        FlowReplayTrace trace = new FlowReplayTrace();
        trace.setTraceId("trace-1");
        trace.setMainSpan(mainSpan);
        trace.setSubSpans(new ArrayList<>(Arrays.asList(subSpans)));
        System.setProperty(FlowReplayUtils.FLOW_REPLAY_ENV_PROPERTY, "replay");
        FlowReplayTrace.createReplayTrace(mainSpan(), "trace-1");
        ReplayTraceContext.create(trace, FlowReplayTrace.get());
    }

    /**
     * A span that reports itself as a Spring MVC entry point, used as the main span.
     */
    private static FlowReplaySpan mainSpan() {
        return new FlowReplaySpan() {
            @Override
            public SpanType getSpanType() {
                return SpanType.SPRING_MVC;
            }
        };
    }

    /**
     * Builds an Invocation whose statement id and parameter vary between calls; the statement is
     * always a fixed SELECT and the target is null.
     */
    private static Invocation query(String statementId, Object parameter) throws NoSuchMethodException {
        Configuration configuration = new Configuration();
        MappedStatement ms = new MappedStatement.Builder(configuration, statementId, new StaticSqlSource(configuration, "select 1"), SqlCommandType.SELECT).build();
        return new Invocation(null, Executor.class.getMethod("update", MappedStatement.class, Object.class), new Object[]{ms, parameter, RowBounds.DEFAULT, null});
    }

    /**
     * Reads the arguments as key, value pairs with String keys, in insertion order; an odd count
     * runs past the array's end.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
