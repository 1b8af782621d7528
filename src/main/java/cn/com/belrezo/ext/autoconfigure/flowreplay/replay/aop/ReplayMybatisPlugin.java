/*
 * Answers MyBatis executor queries and updates from the recording while a replay is active, and
 * lets them run normally otherwise. Each intercepted call takes the next recorded sub-span from
 * ReplayTraceContext, registers its own replay span in FlowReplayTrace, then checks span type,
 * mapped statement id and parameter class. Any mismatch is marked with an error code and thrown as
 * FlowReplayException. Differing parameter values do not fail the call; they are collected as
 * StepDiffColumn entries, and the recorded return value is returned in place of the database
 * result.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.replay.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayErrorMsgTypeEnum;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.ReplayTraceContext;
import cn.com.belrezo.ext.autoconfigure.flowreplay.replay.StepDiffColumn;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.MybatisFlowReplaySpan;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.SpanType;

import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

import shaded.com.esotericsoftware.kryo.KryoException;

/**
 * All three signatures put the MappedStatement at argument 0 and the parameter object at argument
 * 1, which intercept relies on; since MyBatis routes insert, update and delete through
 * Executor.update, writes are answered from the recording too.
 */
@Intercepts({
        @Signature(type = Executor.class, method = "query", args = {
                MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class
        }),
        @Signature(type = Executor.class, method = "query", args = {
                MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class
        }),
        @Signature(type = Executor.class, method = "update", args = {
                MappedStatement.class, Object.class
        }),
})
public class ReplayMybatisPlugin implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Both conditions must hold; in a replay environment without an active replay, and
        // everywhere else, the real executor runs.
        if (FlowReplayUtils.isReplayEnv() && ReplayTraceContext.isReplaying()) {
            // The replay span is built and registered before any check, so a failed check still
            // leaves a replay span behind, carrying the recorded span id when one was polled.
            MappedStatement ms = (MappedStatement) invocation.getArgs()[0];

            // 通用化参数只使用入参
            Object parameter = invocation.getArgs()[1];

            // 获取录制中当前位置的span
            FlowReplaySpan span = ReplayTraceContext.pollSubSpan();

            // 生成工作中的Span
            MybatisFlowReplaySpan replayDetailSpan = createReplayDetailSpan(ms.getId(), parameter, span);

            // 回放的span类型和录制的span类型是一致的
            if (span != null && SpanType.MYBATIS == span.getSpanType()) {
                // The cast relies on the MYBATIS span type checked just above.
                MybatisFlowReplaySpan mybatisSpan = (MybatisFlowReplaySpan) span;

                // 不是同一个mappedStatementId报错
                if (!mybatisSpan.getMappedStatementId().equals(ms.getId())) {
                    // A different statement id means other SQL ran at this position than was
                    // recorded; it is marked as EM_1021 with recorded and replayed ids, and the
                    // call aborts.
                    String expert = mybatisSpan.getMappedStatementId();
                    String actual = ms.getId();
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1021, expert, actual);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }

                // 参数类型比较
                String recordParameterType = mybatisSpan.getParameterType();
                // Types are compared by fully qualified class name, and a null parameter gives
                // null, so null on both sides matches, while a recorded java.util.HashMap against
                // a replayed null parameter fails with EM_1022.
                String replayParameterType = parameter != null ? parameter.getClass().getName() : null;
                if (!Objects.equals(recordParameterType, replayParameterType)) {
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1022, recordParameterType, replayParameterType);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }

                // 回放过程中的对象和录制结果对象的深度比较
                try {
                    // Value differences are not errors: the comparison returns differing columns
                    // tagged with the trace id and current span index, which are added to the
                    // context; only a KryoException from the comparison aborts, as EM_1025.
                    Set<StepDiffColumn> stepDiffColumns = FlowReplayUtils.compareObject(ReplayTraceContext.getContextTraceId(), ReplayTraceContext.getCurrentSpanIdx(), mybatisSpan.getParameterValue(), parameter);
                    ReplayTraceContext.addAllStepDiffColumns(stepDiffColumns);
                } catch (KryoException e) {
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1025, e);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }

                // 录制结果作为回放的结果直接返回
                try {
                    // Reading the recorded return value can throw KryoException, reported as
                    // EM_1026; otherwise it is stored on the replay span and returned, and
                    // invocation.proceed is never reached, so the database is not called.
                    Object mockRet = mybatisSpan.getReturnValue();
                    replayDetailSpan.setRet(mockRet);
                    return mockRet;
                } catch (KryoException e) {
                    ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_1026, e);
                    throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
                }
            } else {
                // Reached when pollSubSpan gives null (actual stays null) or a span of another
                // type; reported as EM_001 with MYBATIS as the expected type.
                String expert = SpanType.MYBATIS.name();
                String actual = span != null ? span.getSpanType().name() : null;
                ReplayTraceContext.markError(FlowReplayErrorMsgTypeEnum.EM_001, expert, actual);
                throw new FlowReplayException(ReplayTraceContext.getCompletedErrorMsg());
            }
        }
        // 非回放直接跳过
        return invocation.proceed();
    }

    // Builds the replay-side span from the live statement id and parameter, stamps the current
    // trace id and, when a recorded span exists, its span id, then appends it to the current
    // trace.
    private MybatisFlowReplaySpan createReplayDetailSpan(String mappedStatementId, Object parameter, FlowReplaySpan span) {
        MybatisFlowReplaySpan replayDetailSpan = MybatisFlowReplaySpan.createSpan(mappedStatementId, parameter);
        replayDetailSpan.setTraceId(FlowReplayTrace.getCurrentTraceId());
        if (span != null) {
            replayDetailSpan.setSpanId(span.getSpanId());
        }
        FlowReplayTrace.addSubSpan(replayDetailSpan);
        return replayDetailSpan;
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies the target only when it implements a type named in @Intercepts, so
        // only Executor instances are wrapped.
        return Plugin.wrap(target, this);
    }

    // No configuration properties are read.
    @Override
    public void setProperties(Properties properties) {

    }

}
