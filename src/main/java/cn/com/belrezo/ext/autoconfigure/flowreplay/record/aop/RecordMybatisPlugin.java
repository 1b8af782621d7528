/*
 * MyBatis interceptor on both Executor.query overloads and on update. While a trace is active and
 * no outer recorded call is marked, it runs the statement. It then adds a span with the statement
 * id, parameter and return value to the current trace. A failing statement or a recording error
 * discards the whole trace.
 */
package cn.com.belrezo.ext.autoconfigure.flowreplay.record.aop;

import cn.com.belrezo.ext.autoconfigure.flowreplay.span.FlowReplayTrace;
import cn.com.belrezo.ext.autoconfigure.flowreplay.span.MybatisFlowReplaySpan;

import java.util.Properties;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mybatis Executor调用录制, 与ReplayMybatisPlugin拦截同样的方法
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
public class RecordMybatisPlugin implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(RecordMybatisPlugin.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Skips when there is no trace, or when inside a call marked by IgnoreSubInvokesContext,
        // such as a recorded Redis or RocketMQ call. This plugin does not set a mark itself.
        if (!FlowReplayTrace.isTraced() || IgnoreSubInvokesContext.isMarked()) {
            return invocation.proceed();
        }
        // The statement and parameter sit at indexes 0 and 1 in all three intercepted signatures.
        MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
        Object parameter = invocation.getArgs()[1];
        Object ret;
        try {
            ret = invocation.proceed();
        } catch (Throwable e) {
            // A trace missing a failed call is dropped, and the original exception is rethrown
            // unchanged.
            FlowReplayTrace.remove();
            throw e;
        }
        try {
            // Built only after the statement succeeded, so only successful calls are recorded.
            MybatisFlowReplaySpan span = MybatisFlowReplaySpan.createSpan(ms.getId(), parameter);
            span.setRet(ret);
            span.setTraceId(FlowReplayTrace.getCurrentTraceId());
            FlowReplayTrace.addSubSpan(span);
        } catch (Throwable e) {
            log.error("Mybatis_录制异常", e);
            // A recording error affects only the trace. The statement's result is still returned.
            FlowReplayTrace.remove();
        }
        return ret;
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    // Takes no configuration properties.
    @Override
    public void setProperties(Properties properties) {

    }
}
