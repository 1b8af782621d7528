/*
 * MyBatis interceptor on Executor.update and the four-argument Executor.query; plugin wraps each
 * target with Plugin.wrap, so these two calls reach intercept. When a sampled span is current, it
 * starts a child client span named mysql:/update or mysql:/query. It tags the statement id and the
 * bound SQL, keeps the span in scope for the call, reports failures to the ErrorParser and
 * finishes the span in finally.
 */
package cn.com.belrezo.ext.autoconfigure.cat;

import brave.ErrorParser;
import brave.Span;
import brave.Tracer;

import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;

import zipkin2.Endpoint;

/**
 * 在已有的采样 span 下，把 mybatis 的每次 SQL 执行记为一个 client span，名称如 "mysql:/query"
 */
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class}),
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class})
})
public class SleuthMybatisPlugin implements Interceptor {

    @Autowired
    private Tracer tracer;

    @Autowired
    private ErrorParser errorParser;

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Span curSpan = tracer.currentSpan();
        if (curSpan == null || curSpan.isNoop()) {
            return invocation.proceed();
        }
        // Both intercepted signatures take the MappedStatement first and the parameter object
        // second, which getBoundSql needs in order to render the SQL.
        MappedStatement mappedStatement = (MappedStatement) invocation.getArgs()[0];
        String methodName = invocation.getMethod().getName();
        Span span = tracer.nextSpan().name("mysql:/" + methodName)
                .kind(Span.Kind.CLIENT).remoteEndpoint(Endpoint.newBuilder().serviceName("mysql").build()).start();
        try (Tracer.SpanInScope ignored = tracer.withSpanInScope(span)) {
            span.tag("mybatis.statement", mappedStatement.getId());
            // getBoundSql runs inside the try block, so a failure while building the SQL is also
            // reported on the span and rethrown before the statement runs.
            span.tag("sql.query", mappedStatement.getBoundSql(invocation.getArgs()[1]).getSql());
            span.tag("lc", "mybatis");
            return invocation.proceed();
        } catch (Throwable e) {
            errorParser.error(e, span);
            throw e;
        } finally {
            span.finish();
        }
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }
}
